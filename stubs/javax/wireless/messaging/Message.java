// Stand-in for the text-message API (JSR 120), which no registry serves: the members Loader calls.
package javax.wireless.messaging;

public interface Message {
}
