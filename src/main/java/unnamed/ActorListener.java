package unnamed;

public interface ActorListener {
   void accept(Object first, Object second);
}
