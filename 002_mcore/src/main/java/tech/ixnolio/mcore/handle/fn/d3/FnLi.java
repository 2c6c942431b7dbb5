/*
 * Declares a class with no members and no behaviour.
 */
package tech.ixnolio.mcore.handle.fn.d3;

public class FnLi {
}
