#!/usr/bin/env python3
"""Build step run by Maven in generate-sources.

- unpacks each AAR that Maven copied to target/aar/{main,test}: its classes go to target/classes
  (test AARs: target/test-classes), its res/ is rewritten so that Debian's aapt v1 links it;
- links src/main/res with the AARs' res against Debian's framework-res.apk, making R for the app
  and every library package (target/generated-sources/r) and target/resources.ap_;
- lays out target/src-main: every file of src/main/java and stubs/java but those named in
  build-excludes.txt (the files that don't compile yet);
- writes the test_config.properties that tells Robolectric where the manifest and resources are.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack_aars():
	res_dirs, packages = [], []
	for scope, classes in (('main', 'classes'), ('test', 'test-classes')):
		for aar in sorted(glob.glob(os.path.join(T, 'aar', scope, '*.aar'))):
			name = os.path.basename(aar)[:-4]
			out = os.path.join(T, 'aar-x', name)
			stamp = os.path.join(out, '.done')
			if not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(aar):
				shutil.rmtree(out, ignore_errors=True)
				with zipfile.ZipFile(aar) as z:
					z.extractall(out)
				jars = [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar'))
				dest = os.path.join(T, classes)
				for jar in jars:
					if os.path.exists(jar):
						with zipfile.ZipFile(jar) as z:
							for member in z.namelist():
								if member.startswith('META-INF/') and not member.startswith('META-INF/services') and not member.endswith('.kotlin_module'):
									continue
								z.extract(member, dest)
				if os.path.isdir(os.path.join(out, 'res')):
					rewrite_res(os.path.join(out, 'res'))
				open(stamp, 'w').close()
			if scope == 'main' and os.path.isdir(os.path.join(out, 'res')) and os.listdir(os.path.join(out, 'res')):
				res_dirs.append(os.path.join(out, 'res'))
			manifest = os.path.join(out, 'AndroidManifest.xml')
			if scope == 'main' and os.path.exists(manifest):
				m = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read())
				if m and m.group(1) not in packages:
					packages.append(m.group(1))
	return res_dirs, packages


def rewrite_res(res):
	# aapt v1 knows no resources of API 30 and up: drop those folders.
	for d in os.listdir(res):
		m = re.search(r'-v(\d+)', d)
		if m and int(m.group(1)) >= 30:
			shutil.rmtree(os.path.join(res, d))
	macros = {}
	for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
		for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
			macros[name] = value
	for f in glob.glob(os.path.join(res, '*', '*.xml')):
		text = open(f, encoding='utf-8').read()
		orig = text
		folder = os.path.basename(os.path.dirname(f))
		text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
		text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
		text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), '@null'), text)
		text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
		text = re.sub(r'<attr name="android:lStar"[^>]*/>', '<attr name="android_lStar" format="float"/>', text)
		text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
		text = re.sub(r'<item name="android:lStar">[^<]*</item>', '', text)
		if folder.startswith('values'):
			def styleable(m):
				seen = set()
				def attr(a):
					name = a.group(1)
					if name in seen:
						return ''
					seen.add(name)
					if name.startswith('android:'):
						return '<attr name="%s"/>' % name
					return a.group(0)
				return re.sub(r'<attr\b[^>]*?name="([^"]+)"[^>]*?/>', attr, m.group(0))
			text = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)
		else:
			text = text.replace('"@id/', '"@+id/')
		if text != orig:
			open(f, 'w', encoding='utf-8').write(text)


def excluded():
	path = os.path.join(ROOT, 'build-excludes.txt')
	if not os.path.exists(path):
		return set()
	return {l.split('#')[0].strip() for l in open(path, encoding='utf-8') if l.split('#')[0].strip()}


def lay_out_sources():
	out = os.path.join(T, 'src-main')
	shutil.rmtree(out, ignore_errors=True)
	skip = excluded()
	for base in ('src/main/java', 'stubs/java'):
		top = os.path.join(ROOT, base)
		for dirpath, _, files in os.walk(top):
			for f in files:
				if not f.endswith(('.java', '.kt')):
					continue
				rel = os.path.relpath(os.path.join(dirpath, f), top)
				if base == 'src/main/java' and rel in skip:
					continue
				# a piece file such as A.2.java is no class of its own
				if re.search(r'\.\d+\.(java|kt)$', f):
					continue
				dest = os.path.join(out, rel)
				os.makedirs(os.path.dirname(dest), exist_ok=True)
				os.symlink(os.path.join(dirpath, f), dest)


def aapt(res_dirs, packages):
	gen = os.path.join(T, 'generated-sources', 'r')
	shutil.rmtree(gen, ignore_errors=True)
	os.makedirs(gen)
	cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
		'-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'),
		'-S', os.path.join(ROOT, 'src/main/res')]
	if os.path.isdir(os.path.join(ROOT, 'src/main/assets')):
		cmd += ['-A', os.path.join(ROOT, 'src/main/assets')]
	for d in res_dirs:
		cmd += ['-S', d]
	extra = [p for p in packages if p != 'cz.aldetor.cpsk'] + extra_r_packages()
	cmd += ['-I', FRAMEWORK, '-J', gen, '--extra-packages', ':'.join(dict.fromkeys(extra)),
		'-F', os.path.join(T, 'resources.ap_')]
	r = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
	if r.returncode != 0:
		sys.stderr.write(r.stdout)
		sys.exit('aapt failed')


def extra_r_packages():
	"""Packages of the project's own code that import an R of their own (cz.welnorex.ads.R)."""
	path = os.path.join(ROOT, 'build-tools', 'r-packages.txt')
	if not os.path.exists(path):
		return []
	return [l.strip() for l in open(path) if l.strip()]


def test_config():
	d = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
	os.makedirs(d, exist_ok=True)
	with open(os.path.join(d, 'test_config.properties'), 'w') as f:
		f.write('android_merged_manifest=%s\n' % os.path.join(ROOT, 'src/main/AndroidManifest.xml'))
		f.write('android_resource_apk=%s\n' % os.path.join(T, 'resources.ap_'))
		f.write('android_custom_package=cz.aldetor.cpsk\n')


if __name__ == '__main__':
	res_dirs, packages = unpack_aars()
	aapt(res_dirs, packages)
	lay_out_sources()
	test_config()
