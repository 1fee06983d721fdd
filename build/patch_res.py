"""Patches an AAR's res/ folder, once, so that Debian's aapt 1 accepts resources written for aapt2."""
import os, re, shutil, sys

res = sys.argv[1]
for d in os.listdir(res):
    if re.search(r'-v([3-9]\d)\b', d):
        shutil.rmtree(os.path.join(res, d))
macros = {}
for root, _, files in os.walk(res):
    for f in files:
        if f.endswith('.xml'):
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(root, f), encoding='utf-8').read()):
                macros[m.group(1)] = m.group(2)
for root, _, files in os.walk(res):
    values = os.path.basename(root).startswith('values')
    for f in files:
        if not f.endswith('.xml'):
            continue
        p = os.path.join(root, f)
        s = t = open(p, encoding='utf-8').read()
        s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
        s = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), s)
        if values:
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<id name="([^"]+)"></id>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'(<attr) format="[^"]*" (name="android:[^"]+")', r'\1 \2', s)
            s = re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r'\1', s)
            s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', s)
            s = s.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        else:
            s = s.replace('"@id/', '"@+id/')
        if s != t:
            open(p, 'w', encoding='utf-8').write(s)
