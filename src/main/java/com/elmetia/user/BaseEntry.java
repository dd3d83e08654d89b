package com.elmetia.user;

import com.elmetia.u.pagination.JsonParsable;

/**
 * One item of a server list. Implementations keep a public no-argument constructor, because the
 * lists create their items by class.
 */
public interface BaseEntry extends JsonParsable {
}
