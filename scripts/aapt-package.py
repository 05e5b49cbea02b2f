#!/usr/bin/env python3
"""aapt-package.py MANIFEST APP_RES AAR_ROOT FRAMEWORK_RES R_OUT OUT_APK [ASSETS]

Links the app's resources with every AAR's res through Debian's aapt (v1), writes R.java for the app and
each library package (library R classes slimmed to the fields of their R.txt), adds R.navigation (aapt v1
has no navigation type: graphs are staged as xml), and writes BuildConfig.java for the app package.
"""
import glob, os, re, shutil, subprocess, sys

manifest, app_res, aar_root, framework, r_out, out_apk = sys.argv[1:7]
assets = sys.argv[7] if len(sys.argv) > 7 and os.path.isdir(sys.argv[7]) else None
build = os.path.dirname(os.path.abspath(out_apk))
staged = os.path.join(build, 'res-app')

# 1. stage the app's res: navigation*/ -> xml*/, @navigation/ -> @xml/
shutil.rmtree(staged, ignore_errors=True)
shutil.copytree(app_res, staged)
nav_names = []
for d in sorted(glob.glob(os.path.join(staged, 'navigation*'))):
    target = os.path.join(staged, 'xml' + os.path.basename(d)[len('navigation'):])
    os.makedirs(target, exist_ok=True)
    for f in os.listdir(d):
        nav_names.append(os.path.splitext(f)[0])
        shutil.move(os.path.join(d, f), os.path.join(target, f))
    os.rmdir(d)
for f in glob.glob(os.path.join(staged, '**', '*.xml'), recursive=True):
    text = open(f, encoding='utf-8').read()
    if '@navigation/' in text:
        open(f, 'w', encoding='utf-8').write(text.replace('@navigation/', '@xml/'))

# 2. the libraries: every unpacked AAR with a non-empty res/
libs = sorted(d for d in glob.glob(os.path.join(aar_root, '*')) if os.path.isdir(d))
res_dirs = [os.path.join(d, 'res') for d in libs
            if os.path.isdir(os.path.join(d, 'res')) and os.listdir(os.path.join(d, 'res'))]
packages = {}
for d in libs:
    rtxt = os.path.join(d, 'R.txt')
    man = os.path.join(d, 'AndroidManifest.xml')
    if os.path.isfile(rtxt) and os.path.getsize(rtxt) > 0 and os.path.isfile(man):
        pkg = re.search(r'package="([^"]+)"', open(man, encoding='utf-8').read()).group(1)
        packages.setdefault(pkg, []).append(rtxt)

# 3. forward @id/ references: declare each id used in a non-values xml
ids = set()
for root in [staged] + res_dirs:
    for f in glob.glob(os.path.join(root, '*', '*.xml')):
        if os.path.basename(os.path.dirname(f)).startswith('values'):
            continue
        ids.update(re.findall(r'"@\+?id/([A-Za-z0-9_]+)"', open(f, encoding='utf-8', errors='replace').read()))
os.makedirs(os.path.join(staged, 'values'), exist_ok=True)
with open(os.path.join(staged, 'values', 'zz_aapt1_referenced_ids.xml'), 'w') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    out.writelines('    <item type="id" name="%s"/>\n' % i for i in sorted(ids))
    out.write('</resources>\n')

# 4. aapt
shutil.rmtree(r_out, ignore_errors=True)
os.makedirs(r_out, exist_ok=True)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest, '-S', staged]
for r in res_dirs:
    cmd += ['-S', r]
cmd += ['-I', framework, '-J', r_out, '-F', out_apk]
if assets:
    cmd += ['-A', assets]
if packages:
    cmd += ['--extra-packages', ':'.join(sorted(packages))]
subprocess.run(cmd, check=True)

# 5. R classes: no javadoc; library R only with the fields of its R.txt; R.navigation for the app
app_pkg = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
comment = re.compile(r'/\*.*?\*/', re.S)
field = re.compile(r'^\s*public static (?:final )?int(?:\[\])? (\w+)\s*=')
for path in glob.glob(os.path.join(r_out, '**', 'R.java'), recursive=True):
    text = comment.sub('', open(path, encoding='utf-8').read())
    pkg = re.search(r'package ([\w.]+);', text).group(1)
    if pkg in packages:
        keep = set()
        for rtxt in packages[pkg]:
            for line in open(rtxt, encoding='utf-8'):
                parts = line.split()
                if len(parts) >= 3:
                    keep.add((parts[1], parts[2]))
        out, kind, pending = [], None, []
        for line in text.splitlines():
            m = re.match(r'\s*public static final class (\w+)', line)
            if m:
                kind = m.group(1)
            fm = field.match(line) or line.strip() == '@Deprecated'
            if pending or fm:
                pending.append(line)
                if ';' in line:
                    name = field.match(pending[-1] if pending[0].strip() == '@Deprecated' else pending[0]).group(1)
                    if (kind, name) in keep:
                        out.extend(pending)
                    pending = []
                continue
            out.append(line)
        text = '\n'.join(out) + '\n'
    elif pkg == app_pkg and nav_names:
        xml_ids = dict(re.findall(r'public static final int (\w+)=(0x[0-9a-f]+);',
                                  re.search(r'class xml \{(.*?)\}', text, re.S).group(1)))
        nav = '    public static final class navigation {\n' + ''.join(
            '        public static final int %s=%s;\n' % (n, xml_ids[n]) for n in sorted(nav_names)) + '    }\n'
        text = text[:text.rstrip().rfind('}')] + nav + '}\n'
    text = '\n'.join(l for l in text.splitlines() if l.strip()) + '\n'
    open(path, 'w', encoding='utf-8').write(text)

# 6. BuildConfig
mtext = open(manifest, encoding='utf-8').read()
code = re.search(r'android:versionCode="(\d+)"', mtext)
name = re.search(r'android:versionName="([^"]*)"', mtext)
with open(os.path.join(r_out, *app_pkg.split('.'), 'BuildConfig.java'), 'w') as out:
    out.write('package %s;\n\npublic final class BuildConfig {\n'
              '    public static final boolean DEBUG = true;\n'
              '    public static final String APPLICATION_ID = "%s";\n'
              '    public static final String BUILD_TYPE = "debug";\n'
              '    public static final int VERSION_CODE = %s;\n'
              '    public static final String VERSION_NAME = "%s";\n}\n'
              % (app_pkg, app_pkg, code.group(1) if code else '1', name.group(1) if name else '1.0'))
