package com.alriria.common.iattools.lib;

/**
 * Host of the form fragments. Every action they send it is declared in JobListView.
 */
public interface JobView extends JobListView {
}
