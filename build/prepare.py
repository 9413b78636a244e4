#!/usr/bin/env python3
"""Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied, rewrites their res for
Debian's aapt (v1), runs aapt over the app's res and the libraries' res, compiles the generated R classes and
writes Robolectric's test_config.properties. Usage: prepare.py <basedir> [<build dir>]"""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
T = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(base, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(base, 'src/main/AndroidManifest.xml')


def unpack(aar, classes_dir, res_root):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                tmp = os.path.join(T, 'aar-jars', name + '-' + entry.replace('/', '_'))
                os.makedirs(os.path.dirname(tmp), exist_ok=True)
                with open(tmp, 'wb') as f:
                    f.write(z.read(entry))
                with zipfile.ZipFile(tmp) as cj:
                    for c in cj.namelist():
                        if c.endswith('/') or c == 'META-INF/MANIFEST.MF':
                            continue
                        out = os.path.join(classes_dir, c)
                        os.makedirs(os.path.dirname(out), exist_ok=True)
                        with open(out, 'wb') as f:
                            f.write(cj.read(c))
        if res_root is None:
            return None
        names = z.namelist()
        has_r = 'R.txt' in names and z.read('R.txt').strip()
        if not has_r or not any(n.startswith('res/') for n in names):
            return None
        package = re.search(rb'package="([^"]+)"', z.read('AndroidManifest.xml')).group(1).decode()
        res_dir = os.path.join(res_root, name, 'res')
        for n in names:
            if not n.startswith('res/') or n.endswith('/'):
                continue
            folder = n.split('/')[1]
            m = re.search(r'-v(\d+)(-|$)', folder)
            if m and int(m.group(1)) >= 31:
                continue
            out = os.path.join(res_root, name, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(z.read(n))
        return package, res_dir


def rewrite(res_dirs):
    files = [f for d in res_dirs for f in glob.glob(os.path.join(d, '*', '*.xml'))]
    macros = {}
    texts = {}
    for f in files:
        with open(f, encoding='utf-8') as fh:
            s = fh.read()
        if os.path.basename(os.path.dirname(f)).startswith('values'):
            for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', s, re.S):
                macros[m.group(1)] = m.group(2).strip()
            s = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', '', s, flags=re.S)
            s = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                       r'<item name="\1" type="dimen" format="fraction">\2</item>', s)
            s = re.sub(r'<declare-styleable\b.*?</declare-styleable>', styleable, s, flags=re.S)
        else:
            if os.path.basename(os.path.dirname(f)).startswith(('layout', 'menu')):
                s = s.replace('"@id/', '"@+id/')
        texts[f] = s
    for f, s in texts.items():
        for _ in range(5):
            if '@macro/' not in s:
                break
            s = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: macros[m.group(1)], s)
        with open(f, 'w', encoding='utf-8') as fh:
            fh.write(s)


def styleable(m):
    block = m.group(0)
    seen = set()

    def attr(a):
        el = a.group(0)
        name = re.search(r'name="([^"]+)"', el).group(1)
        if name in seen or name == 'android:lStar':
            return ''
        seen.add(name)
        if name.startswith('android:'):
            el = re.sub(r'\s*format="[^"]*"', '', el)
        return el
    return re.sub(r'<attr\b[^>]*?/>|<attr\b[^>]*?[^/]>.*?</attr>', attr, block, flags=re.S)


def main():
    libclasses = os.path.join(T, 'lib-classes')
    testlibclasses = os.path.join(T, 'test-lib-classes')
    res_root = os.path.join(T, 'aar-res')
    for d in (libclasses, testlibclasses, res_root, os.path.join(T, 'generated-sources', 'r')):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
    packages, res_dirs = [], []
    for aar in sorted(glob.glob(os.path.join(T, 'aar', 'main', '*.aar'))):
        r = unpack(aar, libclasses, res_root)
        if r:
            packages.append(r[0])
            res_dirs.append(r[1])
    for aar in sorted(glob.glob(os.path.join(T, 'aar', 'test', '*.aar'))):
        unpack(aar, testlibclasses, None)
    rewrite(res_dirs)
    with open(os.path.join(T, 'lib-packages.txt'), 'w') as f:
        f.write(':'.join(packages) + '\n' + '\n'.join(res_dirs) + '\n')
    gen = os.path.join(T, 'generated-sources', 'r')
    aapt(base, gen, os.path.join(T, 'resources.ap_'), packages, res_dirs)
    rclasses = os.path.join(T, 'r-classes')
    shutil.rmtree(rclasses, ignore_errors=True)
    compile_r(gen, rclasses)
    for src in (libclasses, rclasses):
        shutil.copytree(src, os.path.join(T, 'classes'), dirs_exist_ok=True)
    shutil.copytree(testlibclasses, os.path.join(T, 'test-classes'), dirs_exist_ok=True)
    cfg = os.path.join(T, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(cfg), exist_ok=True)
    with open(cfg, 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=abs.ra\n'
                % (MANIFEST, os.path.join(T, 'resources.ap_')))


def aapt(basedir, gen, apk, packages, res_dirs):
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(basedir, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK,
           '-S', os.path.join(basedir, 'src/main/res')]
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['-J', gen, '--extra-packages', ':'.join(packages), '-F', apk]
    subprocess.run(cmd, check=True)
    for f in glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True):
        with open(f) as fh:
            s = fh.read()
        s = re.sub(r'(public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\w+);)',
                   r'\1 public static final int ColorStateListItem_android_lStar=\2;', s)
        with open(f, 'w') as fh:
            fh.write(s)


def compile_r(gen, out):
    os.makedirs(out, exist_ok=True)
    javac = os.path.join(os.environ['JAVA_HOME'], 'bin', 'javac') if os.environ.get('JAVA_HOME') else 'javac'
    srcs = glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True)
    subprocess.run([javac, '-nowarn', '--release', '17', '-d', out] + srcs, check=True)


if __name__ == '__main__':
    main()
