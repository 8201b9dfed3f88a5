/*
 * Stand-in for the device's libsqlitegeo: a SQLite loadable extension that adds
 * geodistance(lat1, lon1, lat2, lon2), the great-circle distance in metres between two points
 * given in degrees (haversine, R = 6372800 m as utils/GeoMath.distance). NULL if any argument
 * is NULL.
 * Build: gcc -shared -fPIC -O2 -o libsqlitegeo.so sqlitegeo.c -lm
 */
#include <math.h>
#include <sqlite3ext.h>
SQLITE_EXTENSION_INIT1

static void geodistance(sqlite3_context *ctx, int argc, sqlite3_value **argv) {
    double v[4];
    const double rad = M_PI / 180;
    for (int i = 0; i < 4; i++) {
        if (sqlite3_value_type(argv[i]) == SQLITE_NULL) {
            sqlite3_result_null(ctx);
            return;
        }
        v[i] = sqlite3_value_double(argv[i]) * rad;
    }
    const double a = pow(sin((v[2] - v[0]) / 2), 2) + cos(v[0]) * cos(v[2]) * pow(sin((v[3] - v[1]) / 2), 2);
    sqlite3_result_double(ctx, 2 * 6372800.0 * asin(sqrt(fmin(1, a))));
}

int sqlite3_extension_init(sqlite3 *db, char **err, const sqlite3_api_routines *api) {
    SQLITE_EXTENSION_INIT2(api);
    (void) err;
    return sqlite3_create_function(db, "geodistance", 4, SQLITE_UTF8 | SQLITE_DETERMINISTIC, 0, geodistance, 0, 0);
}
