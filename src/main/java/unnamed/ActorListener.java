/*
 * Callback interface whose one method receives two untyped Object arguments.
 */
package unnamed;

public interface ActorListener {
   void accept(Object script, Object host);
}
