/*
 * Default interceptor: before always returns true; end does nothing.
 */
package tech.ixnolio.mcore;

import tech.ixnolio.IContext;

/**
 * @className: WIntercept
 */
public class WIntercept {

	public boolean before(IContext ctx) {
		return true;
	}

	public void end(IContext ctx) {

	}
}
