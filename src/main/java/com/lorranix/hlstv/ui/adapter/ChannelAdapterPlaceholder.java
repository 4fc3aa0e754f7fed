/*
 * Empty class with no fields or methods; nothing in it runs.
 */
package com.lorranix.hlstv.ui.adapter;

public class ChannelAdapterPlaceholder {
}
