/*
 * Callback through which a connection reports network errors to its listener.
 */
package ds378test;

public interface NotificationInterface {
    
    void networkError(String error);
    
}
