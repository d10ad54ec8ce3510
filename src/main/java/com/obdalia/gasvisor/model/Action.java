/*
 * Enumerates the three kinds of change an approval record can describe, parsed from lowercase
 * names.
 */
package com.obdalia.gasvisor.model;

public enum Action {
    add,
    remove,
    change;

    public static Action getAction(String actionName) {
        // Null input or any other spelling, such as "Add", leaves this null rather than throwing.
        Action action = null;

        if (actionName != null) {

            switch (actionName) {
                case "add":
                    action = add;
                    break;
                case "remove":
                    action = remove;
                    break;
                case "change":
                    action = change;
                    break;
            }
        }

        return action;
    }
}
