/*
 * Contract for data objects that can render themselves as a JSON string.
 */
package com.evrolia.intowords.external.data;

public interface BaseData {

    String toJson();

}
