/*
 * Empty base class bounding T in the toolbox's manager, scanner and store.
 */
package com.quarirex.toolbox;

public class ToolboxDevice {}
