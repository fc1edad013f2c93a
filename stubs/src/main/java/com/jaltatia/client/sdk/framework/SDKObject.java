// Stands in for the vendor's IC client SDK: the base of the SDK's objects.
package com.jaltatia.client.sdk.framework;

public abstract class SDKObject {
}
