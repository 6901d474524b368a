"""Rewrites three forms in the AARs' res/ that Debian's old aapt can't read (see scripts/resources.sh):
<id name="x"/> becomes <item type="id" name="x"/>, a format on an android: attr is dropped, and every id
that a file reads as @id/x is declared in values/fix_ids.xml (old aapt reads no forward reference)."""
import os, re, sys

root = sys.argv[1]
for lib in os.listdir(root):
    res = os.path.join(root, lib)
    used, declared = set(), set()
    for dirpath, _, files in os.walk(res):
        for f in files:
            if not f.endswith('.xml'):
                continue
            p = os.path.join(dirpath, f)
            s = open(p, encoding='utf-8').read()
            t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            t = re.sub(r'(<attr\s+)format="[^"]*"\s+(name="android:[^"]+")', r'\1\2', t)
            t = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r'\1', t)
            if t != s:
                open(p, 'w', encoding='utf-8').write(t)
            used.update(re.findall(r'"@id/([A-Za-z0-9_]+)"', t))
            declared.update(re.findall(r'@\+id/([A-Za-z0-9_]+)', t))
            declared.update(re.findall(r'type="id" name="([^"]+)"', t))
    missing = sorted(used)
    if missing:
        os.makedirs(os.path.join(res, 'values'), exist_ok=True)
        with open(os.path.join(res, 'values', 'fix_ids.xml'), 'w') as out:
            out.write('<resources>\n' + ''.join('  <item type="id" name="%s"/>\n' % m for m in missing) + '</resources>\n')
