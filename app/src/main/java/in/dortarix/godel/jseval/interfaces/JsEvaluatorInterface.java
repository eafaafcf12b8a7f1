/*
 * The contract for running JavaScript and calling one named function.
 */
package in.dortarix.godel.jseval.interfaces;

public interface JsEvaluatorInterface {
    void callFunction(String jsCode, JsCallback resultCallback, String name, Object... args);
}
