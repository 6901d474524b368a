package com.alriria.common.iattools.lib.utils.sorting;

import com.alriria.common.iattools.lib.model.TorqueSpec;

import java.util.Comparator;

/**
 * A comparator implementation that sorts {@link TorqueSpec} by {@link TorqueSpec#getPrecision()}.
 */
public class RankComparator implements Comparator<TorqueSpec> {
    @Override
    public int compare(TorqueSpec x, TorqueSpec y) {
        // Sorts ascending, so specs with lower precision values come first.
        return x.getPrecision() - y.getPrecision();
    }
}
