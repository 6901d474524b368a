#!/usr/bin/env python3
"""Jetifier's job for the one pre-androidx library (material-calendarview 1.4.3, whose AAR needs the
support library's ViewPager, PagerAdapter and SparseArrayCompat): rewrites the android.support names
in its classes under CLASSES to their androidx names and moves its BetterViewPager (a ViewPager
subclass in ViewPager's package) along. Does nothing once done.
Usage: jetify.py CLASSES"""
import os, struct, sys

NAMES = [(b"android/support/v4/view/BetterViewPager", b"androidx/viewpager/widget/BetterViewPager"),
         (b"android/support/v4/view/ViewPager", b"androidx/viewpager/widget/ViewPager"),
         (b"android/support/v4/view/PagerAdapter", b"androidx/viewpager/widget/PagerAdapter"),
         (b"android/support/v4/util/SparseArrayCompat", b"androidx/collection/SparseArrayCompat"),
         (b"android/support/annotation/", b"androidx/annotation/")]
SIZES = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}


def rewrite(data):
    """The class file with every name in its constant pool's UTF8 entries replaced."""
    count = struct.unpack(">H", data[8:10])[0]
    out, pos, i = [data[:10]], 10, 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            length = struct.unpack(">H", data[pos + 1:pos + 3])[0]
            text = data[pos + 3:pos + 3 + length]
            for old, new in NAMES:
                text = text.replace(old, new)
            out.append(bytes([1]) + struct.pack(">H", len(text)) + text)
            pos += 3 + length
        else:
            out.append(data[pos:pos + 1 + SIZES[tag]])
            pos += 1 + SIZES[tag]
        i += 2 if tag in (5, 6) else 1
    out.append(data[pos:])
    return b"".join(out)


def main(classes):
    old = os.path.join(classes, "android/support/v4/view/BetterViewPager.class")
    if not os.path.exists(old):
        return
    for root, _, files in os.walk(os.path.join(classes, "com/prolificinteractive")):
        for name in files:
            if name.endswith(".class"):
                path = os.path.join(root, name)
                with open(path, "rb") as f:
                    data = rewrite(f.read())
                with open(path, "wb") as f:
                    f.write(data)
    with open(old, "rb") as f:
        data = rewrite(f.read())
    with open(os.path.join(classes, "androidx/viewpager/widget/BetterViewPager.class"), "wb") as f:
        f.write(data)
    os.remove(old)


if __name__ == "__main__":
    main(sys.argv[1])
