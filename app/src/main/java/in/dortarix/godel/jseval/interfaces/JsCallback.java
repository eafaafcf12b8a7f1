package in.dortarix.godel.jseval.interfaces;

/** Receives the result of a JavaScript call as text ("undefined" for no value, null when the call failed). */
public interface JsCallback {
    void onResult(String result);
}
