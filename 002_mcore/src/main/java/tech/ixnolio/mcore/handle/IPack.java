/*
 * Visitor contract for packing modules: start, proc per child, then end.
 */
package tech.ixnolio.mcore.handle;

public interface IPack<T,N> {

	void start();

	String proc(T parent,N funcMod);

	void end();
}
