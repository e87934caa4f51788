/*
 * Runs calls into a JavaScript module on the shared evaluator, loading the module script once
 * before the first call. callFunction queues work on the evaluator's main thread. If the module is
 * not loaded yet, that work first evaluates scriptSource, then reads the module name and version
 * from the JSON result and marks the module loaded. It then evaluates the formatted
 * "moduleName.functionName(args)" call with the caller's callback. Later calls skip loading and
 * evaluate the formatted call directly.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.JsContext;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JS context that wraps another javascript script inside a JS
 * Module.
 */
public final class JsModuleContext implements JsContext {

	String moduleName;
	String version;

	boolean loaded;
	String scriptSource;

	public JsModuleContext(String scriptSource) {
		this.scriptSource = scriptSource;
	}

	@Override
	public final String toString() {
		return "JSContext(" + moduleName + ":" + version + ")";
	}

	@Override
	public final void callFunction(final JsCallback callback,
			final String functionName, final Object... args) {
		final WebJsEvaluator evaluator = EventReporter.getInstance()
				.getJsEvaluator();
		// Without an evaluator the call is dropped and the callback is never invoked.
		if (evaluator != null) {
			evaluator.runOnMainThread(new SafeRunnable() {
				@Override
				public void safeRun() {
					// loaded is set only after the script result arrives, so two calls queued
					// before then can both see it false and each evaluate the module script.
					if (!loaded) {
						String moduleDeclaration = scriptSource;
						JsCallback loaderCallback = new JsCallback() {
							@Override
							public void onResult(String result) {
								try {
									JSONObject resultObj = new JSONObject(
											result);
									moduleName = resultObj.optString("");
									version = resultObj.optString("");
									loaded = true;
								} catch (JSONException e) {
									// On a parse failure loaded stays false, so the next call
									// tries loading the module again.
									callback.onError("Error parsing module result: "
											+ result);
									return;
								}
								// module descriptor retrieved: continue
								// wrapped call
								String evalString = WebJsEvaluator.JsLiteralFormatter
										.format(moduleName + "."
												+ functionName, args);
								evaluator.runOnMainThread(new EvalRunnable(
										evaluator, evalString, callback));
							}

							@Override
							public void onError(String error) {
								callback.onError("Error loading module: "
										+ error);
							}
						};
						evaluator.runOnMainThread(new EvalRunnable(evaluator,
								moduleDeclaration, loaderCallback));
					} else {
						// module descriptor exists: call wrapped function
						// directly
						String evalString = WebJsEvaluator.JsLiteralFormatter
								.format(moduleName + "." + functionName, args);
						evaluator.runOnMainThread(new EvalRunnable(evaluator,
								evalString, callback));
					}
				}
			});
		}
	}
}
