#!/usr/bin/env python3
"""Makes R (ids not constant, as a library's are) for the library (io.dcloud.uniapp, io.dcloud.uniapp.api.splash) and for each AAR it uses (their
classes.jar carry no R), with one set of ids, and the resource package that holds them all.
Debian's aapt (v1) is older than the aapt2 that built the AARs: their values are rewritten in its terms first.
Usage: aapt_r.py AAR_DIR WORK_DIR R_DIR RESOURCE_APK FRAMEWORK_RES"""
import glob, os, re, subprocess, sys, zipfile

aar_dir, work, r_dir, apk, framework = sys.argv[1:6]
# the old support library (pre-AndroidX): androidx values define the same attributes, and no code reads its R
SKIP = ('support-compat-', 'viewpager-28', 'customview-28', 'coordinatorlayout-28', 'design-28', 'recyclerview-v7-28')
res_args, packages = [], ['io.dcloud.uniapp.api.splash']
# framework attributes newer than the framework-res aapt links against are left out of the AARs' files
dump = subprocess.run(['aapt', 'dump', 'resources', framework], capture_output=True, text=True).stdout
known = set(re.findall(r'android:attr/(\w+)', dump))
def unknown(name):
    return name not in known
for aar in sorted(glob.glob(os.path.join(aar_dir, '*.aar'))):
    name = os.path.basename(aar)[:-4]
    if name.startswith(SKIP):
        continue
    with zipfile.ZipFile(aar) as z:
        files = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not files:
            continue
        package = re.search(rb'package="([^"]+)"', z.read('AndroidManifest.xml')).group(1).decode()
        dest = os.path.join(work, name)
        for n in files:
            data = z.read(n)
            if n.endswith('.xml'):
                text = data.decode('utf-8')
                text = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: '' if unknown(m.group(1)) else m.group(0), text)
                text = re.sub(r'\s*<attr name="android:(\w+)"\s*/>', lambda m: '' if unknown(m.group(1)) else m.group(0), text)
                text = re.sub(r'\s*<item name="android:(\w+)">[^<]*</item>', lambda m: '' if unknown(m.group(1)) else m.group(0), text)
                # <id name=".."/> is aapt2's form of an id item
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                # a framework attribute is referred to, not given a format again
                text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
                # an attribute listed twice in one declare-styleable
                def dedupe(m):
                    seen, out = set(), []
                    for line in m.group(0).split('\n'):
                        a = re.search(r'<attr name="([^"]+)"', line)
                        if a and a.group(1) in seen and line.strip().endswith('/>'):
                            continue
                        if a:
                            seen.add(a.group(1))
                        out.append(line)
                    return '\n'.join(out)
                text = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', dedupe, text, flags=re.S)
                data = text.encode('utf-8')
            path = os.path.join(dest, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            open(path, 'wb').write(data)
    res_args += ['-S', os.path.join(dest, 'res')]
    if package not in packages:
        packages.append(package)
os.makedirs(r_dir, exist_ok=True)
subprocess.run(['aapt', 'package', '-f', '-m', '--non-constant-id', '--auto-add-overlay', '-J', r_dir, '-M', 'AndroidManifest.xml',
                '-S', 'res'] + res_args + ['-I', framework, '--extra-packages', ':'.join(packages), '-F', apk],
               check=True)
