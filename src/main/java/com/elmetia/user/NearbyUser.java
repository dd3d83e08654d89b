package com.elmetia.user;

/**
 * A user found near the current user's location; read like any other user.
 */
public class NearbyUser extends UserModel {
}
