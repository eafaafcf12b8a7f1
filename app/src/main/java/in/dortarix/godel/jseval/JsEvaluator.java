/*
 * Evaluates the script in a new Rhino context and scope, calls one of its global functions, and
 * hands the result as text to the callback on the calling thread. No scope carries over between
 * calls.
 */
package in.dortarix.godel.jseval;

import android.content.Context;

import in.dortarix.godel.jseval.interfaces.JsCallback;
import in.dortarix.godel.jseval.interfaces.JsEvaluatorInterface;
import in.dortarix.godel.util.DortarixLogger;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

/**
 * Runs JavaScript (Rhino, interpreted): evaluates the code, then calls the named function with the arguments and
 * hands its result to the callback.
 */
public class JsEvaluator implements JsEvaluatorInterface {
    private static final String TAG = "JsEvaluator";

    public JsEvaluator(Context context) {
    }

    @Override
    public void callFunction(String jsCode, JsCallback resultCallback, String name, Object... args) {
        String result = null;
        // Context.enter binds a Rhino context to this thread; the exit in finally pairs with it,
        // so the thread does not keep the context.
        org.mozilla.javascript.Context rhino = org.mozilla.javascript.Context.enter();
        try {
            rhino.setInterpretedMode(true);
            Scriptable scope = rhino.initStandardObjects();
            rhino.evaluateString(scope, jsCode, "script", 1, null);
            Object function = scope.get(name, scope);
            // A name that is undefined, or not a function, leaves result null, the same as a
            // failed script.
            if (function instanceof Function) {
                // Context.toString turns the return value into text; a JavaScript undefined
                // becomes "undefined".
                result = org.mozilla.javascript.Context.toString(((Function) function).call(rhino, scope, scope, args));
            }
        } catch (RhinoException e) {
            DortarixLogger.logException(TAG, "JavaScript failed", e);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        // The callback runs after finally, once per call, with null when a RhinoException was
        // caught; other exceptions propagate and skip it.
        resultCallback.onResult(result);
    }
}
