"""Writes src/main/res/values/public.xml: every name of app.resources2.StringIds and StyleIds that a
res/ folder (the app's or an AAR's, as copied to target/aar-res) defines keeps the id those classes
fix. Run after adding a string or style that one of those classes names."""
import glob, os, re
os.chdir(os.path.join(os.path.dirname(__file__), '..'))

def fields(path):
    return {m.group(1): int(m.group(2), 0) for m in
            re.finditer(r'(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', open(path).read())}

defined = {'string': {}, 'style': {}}
for path in glob.glob('src/main/res/values*/*.xml') + glob.glob('target/aar-res/*/values*/*.xml'):
    if path.endswith('public.xml'):
        continue
    text = open(path, encoding='utf-8').read()
    for kind in defined:
        for name in re.findall(r'<%s\s+name="([^"]+)"' % kind, text):
            defined[kind][name.replace('.', '_')] = name
lines = []
for kind, cls in (('string', 'StringIds'), ('style', 'StyleIds')):
    for field, value in sorted(fields('src/main/java/app/resources2/%s.java' % cls).items(), key=lambda kv: kv[1]):
        if field in defined[kind]:
            lines.append('    <public type="%s" name="%s" id="0x%08x" />' % (kind, defined[kind][field], value))
open('src/main/res/values/public.xml', 'w').write(
    '<?xml version="1.0" encoding="utf-8"?>\n<!-- written by scripts/public_ids.py -->\n<resources>\n' + '\n'.join(lines) + '\n</resources>\n')
