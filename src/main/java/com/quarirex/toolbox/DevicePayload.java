package com.quarirex.toolbox;

/**
 * Base type for the payload an app keeps on its toolbox records. It holds no state of its own, so
 * a subclass decides what is stored and what goes into a parcel.
 */
public class DevicePayload extends ToolboxDevice {}
