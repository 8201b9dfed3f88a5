/*
 * Fetches a persona from the server for the current ad id and location, and keeps the last result
 * for later reads. A refresh runs while `_callback` is non-null. `refreshPersona` either sends the
 * demographics request at once with a cached good location, or asks the location manager for a
 * one-shot fix. In that case `onLocation` or `onLocationError` sends the request. The response is
 * handed to the service's `post` and handled in `onDemographicsRS`, which reports to the callback,
 * may store the result in `_lastPersonaResult`, and always ends the run.
 */
package com.fenbetia.accelerator;

import com.fenbetia.spi.AndroidEnvironment;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.utils.Pair;
import com.fenbetia.wps.HybridLocation;
import com.fenbetia.wps.WPSReturnCode;

/**
 * manages refreshing a persona
 * following layers communicates with the Accelerator server and determines the persona
 */
class PersonaManager implements LocationManager.LocationListener {
  private final Logger _logger = Logger.getLogger(PersonaManager.class);

  private final RESTClient _restClient = new RESTClient();

  private final AndroidEnvironment _environment;
  private final AcceleratorService _service;
  private final LocationManager _locationManager;
  private final ServerProtocol _protocol;
  private final Settings _settings;

  /**
   * Non-null exactly while a refresh is running; `isRunning` is defined by this field, and it is
   * also the target of every report.
   */
  private Callback<AcceleratorClient.OnPersonaResultListener> _callback;
  private Connection _demographicsConnection;
  /**
   * Starts as an empty location; `startLocationUpdates` reuses it only when `Utils.isGood` accepts
   * it, otherwise a fresh fix is requested.
   */
  private HybridLocation _lastLocation = new HybridLocation();

  /**
   * Volatile so a result swapped in by `reportResult` is seen by later `getLastPersona` readers on
   * other threads. Status 0 means a persona is present; any other value is an error code with a
   * null persona.
   */
  private volatile Pair<Integer, Persona> _lastPersonaResult = Pair.<Integer, Persona>create(AcceleratorStatusCodes.ERROR_PERSONA_NOT_SET, null);

  PersonaManager(AcceleratorService service, AndroidEnvironment environment, LocationManager locationManager,
      ServerProtocol serverProtocol, Settings settings) {
    _service = service;
    _environment = environment;
    _locationManager = locationManager;
    _protocol = serverProtocol;
    _settings = settings;
  }

  /**
   * Cancels only the last demographics request sent; the callback is left as it is and is not
   * told.
   */
  void destroy() {
    if (_demographicsConnection != null)
      _demographicsConnection.cancel();
  }

  /**
   * gets the last persona
   * 
   * @return the last persona result, or a result without a persona if the
   *         persona is not user sourced or the ad id has changed
   */
  Pair<Integer, Persona> getLastPersona() {
    Pair<Integer, Persona> result = _lastPersonaResult;

    // Personas that are not user sourced fall through both branches and are returned unchanged;
    // only user-sourced ones are filtered by ad id.
    if (result.second == null) {
      _logger.debug("current persona is null");
    } else if (result.second.source != Persona.Source.USER) {
      _logger.debug("current persona is not user sourced");
    } else {
      // opted out or this override is not ours
      if (result.second.adId == null || !result.second.adId.equals(AdIdManager.getAdId(_environment, _settings))) {
        if (_logger.isDebugEnabled()) {
          _logger.debug("not returning persona because opted out or adId has changed");
        }
        result = Pair.<Integer, Persona>create(AcceleratorStatusCodes.ERROR_PERSONA_NOT_SET, null);
      } else {
        _logger.debug("returning user sourced persona");
      }
    }

    return result;
  }

  /**
   * updates the persona
   */
  void refreshPersona(final Callback<AcceleratorClient.OnPersonaResultListener> callback) {
    assert callback != null;

    if (isRunning()) {
      _logger.error("aborting operation already in progress");
      // The earlier caller gets `ERROR_OPERATION_ABORTED` through the static overload, so
      // `_lastPersonaResult` is untouched. The new callback then takes over the request already in
      // flight and receives its result.
      reportResult(Pair.<Integer, Persona>create(AcceleratorStatusCodes.ERROR_OPERATION_ABORTED, null), _callback);
      _callback = callback;
      return;
    }

    start(callback);
  }

  @Override
  public void onLocation(HybridLocation location) {
    _lastLocation = location;
    sendDemographicsRQ(location);
  }

  @Override
  public void onLocationError(WPSReturnCode error) {
    if (_logger.isDebugEnabled()) {
      _logger.debug("updating location error: " + error);
    }

    if (error == WPSReturnCode.WPS_ERROR_UNAUTHORIZED) {
      _logger.error("the key is unauthorized");
      reportError(AcceleratorStatusCodes.ERROR_UNAUTHORIZED, true);
      stop();
      return;
    }

    // Any other location error still sends the request, with a null location.
    sendDemographicsRQ(null);
  }

  private void sendDemographicsRQ(HybridLocation location) {
    _logger.debug("sending demographics request");

    // Captured once and carried into the response handler, so the persona is tagged with the ad id
    // that was current when the request was sent.
    final String adId = AdIdManager.getAdId(_environment, _settings);
    _logger.debug("ad id: " + adId);

    byte[] requestData = _protocol.getDemographicsRQ(_settings.getKey(), _settings.getUserId(), adId, location);
    final String RESOURCE = "demographics";
    final boolean USE_TLS = true;
    _demographicsConnection = _restClient.postData(requestData, RESOURCE, USE_TLS, _protocol.getContentType(),
        new RESTClient.Listener() {
          public void onRequestComplete(final byte[] response, final int httpStatusCode) {
            _service.post(new Runnable() {
              public void run() {
                onDemographicsRS(response, httpStatusCode, adId);
              }
            });
          }
        });
  }

  private void onDemographicsRS(byte[] response, int httpStatusCode, String adId) {
    try {
      _logger.debug("handling DemographicsRS");

      // Each early return still passes through `finally`, so `stop` runs on every path.
      // Server-unavailable is reported without replacing the stored result, so a previous persona
      // stays readable.
      if (httpStatusCode == 401) {
        _logger.error("the key is unauthorized");
        reportError(AcceleratorStatusCodes.ERROR_UNAUTHORIZED, true);
        return;
      }

      if (httpStatusCode != 200) {
        if (_logger.isErrorEnabled()) {
          _logger.error("server is unavailable: " + httpStatusCode);
        }
        reportError(AcceleratorStatusCodes.ERROR_SERVER_UNAVAILABLE, false);
        return;
      }

      Persona.Builder builder = _protocol.parseDemographicsRS(response);
      // A null or empty builder counts as no persona and overwrites the stored result with
      // `ERROR_PERSONA_UNAVAILABLE`.
      if (builder == null || builder.isEmpty()) {
        _logger.error("persona is unavailable");
        reportError(AcceleratorStatusCodes.ERROR_PERSONA_UNAVAILABLE, true);
        return;
      }

      builder.adId(adId);
      Persona persona = builder.build();
      if (_logger.isDebugEnabled()) {
        _logger.debug("received type " + persona.source.ordinal() + " persona");
      }

      if (_logger.isInfoEnabled()) {
        _logger.info("triggering persona update: " + persona);
      }

      reportPersona(persona);
    } finally {
      stop();
    }
  }

  /**
   * `startLocationUpdates` may send the request before `_callback` is set. The response is only
   * handled later through the service's `post`.
   */
  private void start(Callback<AcceleratorClient.OnPersonaResultListener> callback) {
    _logger.debug("starting persona refresh");
    assert !isRunning();
    startLocationUpdates();
    _callback = callback;
  }

  private void stop() {
    _logger.debug("stopping persona refresh");
    assert isRunning();
    _callback = null;
  }

  private boolean isRunning() {
    return _callback != null;
  }

  private void startLocationUpdates() {
    // use the last cached location
    if (Utils.isGood(_lastLocation)) {
      _logger.debug("refreshing persona using last location");
      sendDemographicsRQ(_lastLocation);
    } else {
      // the request is sent from onLocation or onLocationError
      _logger.debug("starting location updates for persona refresh");
      _locationManager.oneshot(this);
    }
  }

  private void reportError(@AcceleratorClient.PersonaError int error, boolean updateLastPersonaResult) {
    reportResult(Pair.<Integer, Persona>create(error, null), updateLastPersonaResult);
  }

  private void reportPersona(Persona persona) {
    // Status 0 marks success; `reportResult` uses it to pick `onPersonaDetermined` over
    // `onPersonaError`.
    reportResult(Pair.<Integer, Persona>create(0, persona), true);
  }

  /**
   * Must run before `stop`, because it reads `_callback` to choose the listener.
   */
  private void reportResult(Pair<Integer, Persona> result, boolean updateLastPersonaResult) {
    assert isRunning();

    // remember the result for the next getLastPersona call
    if (updateLastPersonaResult) {
      _lastPersonaResult = result;
    }

    reportResult(result, _callback);
  }

  /**
   * Takes the callback as a parameter, so it can report to a callback other than the current
   * `_callback`, as the abort path does.
   */
  private static void reportResult(final Pair<Integer, Persona> result,
      final Callback<AcceleratorClient.OnPersonaResultListener> callback) {
    callback.invoke(new Runnable() {
      public void run() {
        if (result.first.intValue() == 0) {
          callback.listener.onPersonaDetermined(result.second);
        } else {
          callback.listener.onPersonaError(result.first);
        }
      }
    });
  }
}
