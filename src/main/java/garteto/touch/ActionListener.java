/*
 * Contract for reporting an action as a bare event, an index or a name.
 */
package garteto.touch;

public interface ActionListener {
    void onAction();

    void onActionIndex(int choice);

    void onActionName(String actionName);
}
