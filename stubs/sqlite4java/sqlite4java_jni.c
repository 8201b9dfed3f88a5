/*
 * Stand-in for sqlite4java 1.0.392's native library (libsqlite4java-linux-<arch>.so) on platforms
 * where Maven Central serves none (such as Linux aarch64). Implements only the natives of
 * _SQLiteSwiggedJNI and _SQLiteManualJNI that the accelerator's CampaignStore reaches (open, exec,
 * prepare, bind, step, column*, reset, finalize, changes, last insert id, extension loading,
 * progress handler, library versions), over the system's libsqlite3. Any other native is left out
 * and throws UnsatisfiedLinkError if called. Handles are the C pointers as jlong; out-parameters
 * are the one-element arrays the Java side passes. Text is passed as UTF-16.
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o libsqlite4java-linux-aarch64.so sqlite4java_jni.c -lsqlite3
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <sqlite3.h>

#define SW(type, name) JNIEXPORT type JNICALL Java_com_almworks_sqlite4java__1SQLiteSwiggedJNI_##name
#define MA(type, name) JNIEXPORT type JNICALL Java_com_almworks_sqlite4java__1SQLiteManualJNI_##name
#define DB(h) ((sqlite3 *) (intptr_t) (h))
#define ST(h) ((sqlite3_stmt *) (intptr_t) (h))

static jstring str(JNIEnv *env, const char *s) {
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static void setLong(JNIEnv *env, jlongArray out, const void *p) {
    jlong v = (jlong) (intptr_t) p;
    (*env)->SetLongArrayRegion(env, out, 0, 1, &v);
}

static void setObject(JNIEnv *env, jobjectArray out, jobject o) {
    if (out) (*env)->SetObjectArrayElement(env, out, 0, o);
}

/* counts progress callbacks in slot 1 and interrupts the statement while slot 0 (cancel) is set */
static int progress(void *p) {
    jlong *slots = p;
    slots[1]++;
    return slots[0] != 0;
}

SW(jint, sqlite3_1threadsafe)(JNIEnv *env, jclass c) { return sqlite3_threadsafe(); }
SW(jstring, sqlite3_1libversion)(JNIEnv *env, jclass c) { return str(env, sqlite3_libversion()); }
SW(jstring, sqlite3_1compileoption_1get)(JNIEnv *env, jclass c, jint n) {
    return str(env, sqlite3_compileoption_get(n));
}
SW(jint, sqlite3_1close)(JNIEnv *env, jclass c, jlong db) { return sqlite3_close(DB(db)); }
SW(jint, sqlite3_1extended_1result_1codes)(JNIEnv *env, jclass c, jlong db, jint on) {
    return sqlite3_extended_result_codes(DB(db), on);
}
SW(jlong, sqlite3_1last_1insert_1rowid)(JNIEnv *env, jclass c, jlong db) {
    return sqlite3_last_insert_rowid(DB(db));
}
SW(jint, sqlite3_1changes)(JNIEnv *env, jclass c, jlong db) { return sqlite3_changes(DB(db)); }
SW(jstring, sqlite3_1errmsg)(JNIEnv *env, jclass c, jlong db) { return str(env, sqlite3_errmsg(DB(db))); }
SW(jint, sqlite3_1enable_1load_1extension)(JNIEnv *env, jclass c, jlong db, jint on) {
    return sqlite3_enable_load_extension(DB(db), on);
}
SW(jint, sqlite3_1bind_1double)(JNIEnv *env, jclass c, jlong st, jint i, jdouble v) {
    return sqlite3_bind_double(ST(st), i, v);
}
SW(jint, sqlite3_1bind_1int)(JNIEnv *env, jclass c, jlong st, jint i, jint v) {
    return sqlite3_bind_int(ST(st), i, v);
}
SW(jint, sqlite3_1bind_1int64)(JNIEnv *env, jclass c, jlong st, jint i, jlong v) {
    return sqlite3_bind_int64(ST(st), i, v);
}
SW(jint, sqlite3_1bind_1null)(JNIEnv *env, jclass c, jlong st, jint i) { return sqlite3_bind_null(ST(st), i); }
SW(jint, sqlite3_1clear_1bindings)(JNIEnv *env, jclass c, jlong st) { return sqlite3_clear_bindings(ST(st)); }
SW(jint, sqlite3_1step)(JNIEnv *env, jclass c, jlong st) { return sqlite3_step(ST(st)); }
SW(jint, sqlite3_1reset)(JNIEnv *env, jclass c, jlong st) { return sqlite3_reset(ST(st)); }
SW(jint, sqlite3_1finalize)(JNIEnv *env, jclass c, jlong st) { return sqlite3_finalize(ST(st)); }
SW(jint, sqlite3_1column_1count)(JNIEnv *env, jclass c, jlong st) { return sqlite3_column_count(ST(st)); }
SW(jint, sqlite3_1column_1type)(JNIEnv *env, jclass c, jlong st, jint i) { return sqlite3_column_type(ST(st), i); }
SW(jint, sqlite3_1column_1int)(JNIEnv *env, jclass c, jlong st, jint i) { return sqlite3_column_int(ST(st), i); }
SW(jlong, sqlite3_1column_1int64)(JNIEnv *env, jclass c, jlong st, jint i) {
    return sqlite3_column_int64(ST(st), i);
}
SW(jdouble, sqlite3_1column_1double)(JNIEnv *env, jclass c, jlong st, jint i) {
    return sqlite3_column_double(ST(st), i);
}

MA(jstring, wrapper_1version)(JNIEnv *env, jclass c) { return str(env, "stand-in"); }

MA(jint, sqlite3_1open_1v2)(JNIEnv *env, jclass c, jstring name, jlongArray outDb, jint flags,
                            jobjectArray outError) {
    const char *file = (*env)->GetStringUTFChars(env, name, NULL);
    sqlite3 *db = NULL;
    int rc = sqlite3_open_v2(file, &db, flags, NULL);
    (*env)->ReleaseStringUTFChars(env, name, file);
    setLong(env, outDb, db);
    if (rc != SQLITE_OK && db) setObject(env, outError, str(env, sqlite3_errmsg(db)));
    return rc;
}

/* runs each statement of sql to its end, as sqlite3_exec does, reading the SQL as UTF-16 */
MA(jint, sqlite3_1exec)(JNIEnv *env, jclass c, jlong db, jstring sql, jobjectArray outError) {
    const jchar *text = (*env)->GetStringChars(env, sql, NULL);
    const char *p = (const char *) text, *end = p + 2 * (*env)->GetStringLength(env, sql);
    int rc = SQLITE_OK;
    while (rc == SQLITE_OK && p < end) {
        sqlite3_stmt *st = NULL;
        const void *tail = end;
        rc = sqlite3_prepare16_v2(DB(db), p, (int) (end - p), &st, &tail);
        if (rc == SQLITE_OK && !st && tail == p) break;
        p = tail;
        if (rc == SQLITE_OK && st) {
            while ((rc = sqlite3_step(st)) == SQLITE_ROW) {}
            if (rc == SQLITE_DONE) rc = SQLITE_OK;
        }
        if (rc != SQLITE_OK) setObject(env, outError, str(env, sqlite3_errmsg(DB(db))));
        sqlite3_finalize(st);
    }
    (*env)->ReleaseStringChars(env, sql, text);
    return rc;
}

MA(jint, sqlite3_1prepare_1v2)(JNIEnv *env, jclass c, jlong db, jstring sql, jlongArray outStmt) {
    const jchar *text = (*env)->GetStringChars(env, sql, NULL);
    sqlite3_stmt *st = NULL;
    int rc = sqlite3_prepare16_v2(DB(db), text, 2 * (*env)->GetStringLength(env, sql), &st, NULL);
    (*env)->ReleaseStringChars(env, sql, text);
    setLong(env, outStmt, st);
    return rc;
}

MA(jint, sqlite3_1bind_1text)(JNIEnv *env, jclass c, jlong st, jint i, jstring value) {
    if (!value) return sqlite3_bind_null(ST(st), i);
    const jchar *text = (*env)->GetStringChars(env, value, NULL);
    int rc = sqlite3_bind_text16(ST(st), i, text, 2 * (*env)->GetStringLength(env, value), SQLITE_TRANSIENT);
    (*env)->ReleaseStringChars(env, value, text);
    return rc;
}

MA(jint, sqlite3_1column_1text)(JNIEnv *env, jclass c, jlong st, jint i, jobjectArray out) {
    const jchar *text = sqlite3_column_text16(ST(st), i);
    setObject(env, out, text ? (*env)->NewString(env, text, sqlite3_column_bytes16(ST(st), i) / 2) : NULL);
    return SQLITE_OK;
}

MA(jint, sqlite3_1load_1extension)(JNIEnv *env, jclass c, jlong db, jstring file, jstring proc,
                                   jobjectArray outError) {
    const char *f = (*env)->GetStringUTFChars(env, file, NULL);
    const char *p = proc ? (*env)->GetStringUTFChars(env, proc, NULL) : NULL;
    char *error = NULL;
    int rc = sqlite3_load_extension(DB(db), f, p, &error);
    (*env)->ReleaseStringUTFChars(env, file, f);
    if (p) (*env)->ReleaseStringUTFChars(env, proc, p);
    if (error) {
        setObject(env, outError, str(env, error));
        sqlite3_free(error);
    }
    return rc;
}

/* the Java side reads the 16-byte buffer as two native-order longs: {cancel, callback count} */
MA(jint, install_1progress_1handler)(JNIEnv *env, jclass c, jlong db, jint steps, jlongArray outPtr,
                                      jobjectArray outBuffer) {
    jlong *slots = calloc(2, sizeof(jlong));
    if (!slots) return SQLITE_NOMEM;
    sqlite3_progress_handler(DB(db), steps, progress, slots);
    setLong(env, outPtr, slots);
    setObject(env, outBuffer, (*env)->NewDirectByteBuffer(env, slots, 2 * sizeof(jlong)));
    return SQLITE_OK;
}

MA(jint, uninstall_1progress_1handler)(JNIEnv *env, jclass c, jlong db, jlong ptr) {
    sqlite3_progress_handler(DB(db), 0, NULL, NULL);
    free((void *) (intptr_t) ptr);
    return SQLITE_OK;
}
