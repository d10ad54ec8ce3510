/*
 * Thin static wrappers store and update users through UserService, bound to the shared activity
 * from ContextWrapper.
 */
package com.obdalia.gasvisor.controller;

import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.model.User;

public class UserController {

    public static int addNewUser(User user) {
        return new UserService(ContextWrapper.getActivity()).insert(user);
    }

    /**
     * Saves the profile changes, then marks that user as authorized.
     */
    public static void updateUserProfile(User user) {
        UserService authorizationService = new UserService(ContextWrapper.getActivity());
        authorizationService.update(user);
        authorizationService.setAuthorized(user, true);
    }
}
