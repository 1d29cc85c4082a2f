#!/usr/bin/env python3
"""Recomputes build-excludes.txt: the files of src/main/java that don't compile yet.

Compiles the Kotlin files (with the Java files beside them for resolution), then the Java files,
drops every file with an error, and repeats until all that is left compiles. Files named in
build-tools/keep-out.txt stay out whatever happens. Run `mvn generate-sources` first.
Usage: python3 build-tools/excludes.py [--write]
"""
import glob, os, re, shutil, subprocess, sys, tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, 'src/main/java')
STUBS = os.path.join(ROOT, 'stubs/java')
M2 = os.path.expanduser('~/.m2/repository')
KV = '2.2.21'


def lib_cp():
	cp = [os.path.join(ROOT, 'target/classes')]
	cp += [p for p in open(os.path.join(ROOT, 'target/classpath.txt')).read().strip().split(':') if not p.endswith('.aar')]
	return cp


def kotlinc_cp():
	jars = ['org/jetbrains/kotlin/kotlin-compiler-embeddable/{v}/kotlin-compiler-embeddable-{v}.jar',
		'org/jetbrains/kotlin/kotlin-stdlib/{v}/kotlin-stdlib-{v}.jar',
		'org/jetbrains/kotlin/kotlin-script-runtime/{v}/kotlin-script-runtime-{v}.jar',
		'org/jetbrains/kotlin/kotlin-reflect/{v}/kotlin-reflect-{v}.jar',
		'org/jetbrains/kotlin/kotlin-daemon-embeddable/{v}/kotlin-daemon-embeddable-{v}.jar',
		'org/jetbrains/intellij/deps/trove4j/1.0.20200330/trove4j-1.0.20200330.jar',
		'org/jetbrains/annotations/13.0/annotations-13.0.jar',
		'org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.8.0/kotlinx-coroutines-core-jvm-1.8.0.jar']
	return ':'.join(os.path.join(M2, j.format(v=KV)) for j in jars)


def all_sources():
	files = []
	for dirpath, _, names in os.walk(SRC):
		for n in names:
			if n.endswith(('.java', '.kt')) and not re.search(r'\.\d+\.(java|kt)$', n):
				files.append(os.path.relpath(os.path.join(dirpath, n), SRC))
	return sorted(files)


def stub_sources():
	return sorted(glob.glob(os.path.join(STUBS, '**', '*.java'), recursive=True) + glob.glob(os.path.join(STUBS, '**', '*.kt'), recursive=True))


def layout(files, out):
	shutil.rmtree(out, ignore_errors=True)
	for rel in files:
		dest = os.path.join(out, rel)
		os.makedirs(os.path.dirname(dest), exist_ok=True)
		os.symlink(os.path.join(SRC, rel), dest)


REASONS = {}


def errors_in(output, prefix_re):
	bad = set()
	for m in re.finditer(prefix_re + r'(.*)', output, re.M):
		bad.add(m.group(1))
		reason = m.group(m.lastindex)
		symbol = re.search(r'^\s*symbol:\s*(.*)', '\n'.join(output[m.end():].split('\n')[1:5]), re.M)
		if symbol:
			reason += ' ' + symbol.group(1)
		REASONS.setdefault(m.group(1), ' '.join(reason.split())[:160])
	return bad


def run_kotlin(src_dir, kout, gen):
	kt = [os.path.join(dp, n) for dp, _, ns in os.walk(src_dir) for n in ns if n.endswith('.kt')]
	kt += [s for s in stub_sources() if s.endswith('.kt')]
	shutil.rmtree(kout, ignore_errors=True)
	os.makedirs(kout)
	if not kt:
		return ''
	cmd = ['java', '-Xmx6g', '-cp', kotlinc_cp(), 'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler',
		'-nowarn', '-jvm-target', '17', '-no-stdlib', '-no-reflect',
		'-Xplugin=' + os.path.join(M2, 'org/jetbrains/kotlin/kotlin-parcelize-compiler/{v}/kotlin-parcelize-compiler-{v}.jar'.format(v=KV)),
		'-cp', ':'.join(lib_cp()), '-d', kout, src_dir, STUBS, gen]
	r = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
	return r.stdout


def run_javac(src_dir, kout, jout, gen):
	java = [os.path.join(dp, n) for dp, _, ns in os.walk(src_dir) for n in ns if n.endswith('.java')]
	java += [s for s in stub_sources() if s.endswith('.java')]
	java += glob.glob(os.path.join(gen, '**', '*.java'), recursive=True)
	shutil.rmtree(jout, ignore_errors=True)
	os.makedirs(jout)
	argfile = os.path.join(jout, '..', 'javac-files.txt')
	open(argfile, 'w').write('\n'.join(java))
	cmd = ['javac', '-J-Xmx6g', '-XDshould-stop.ifError=FLOW', '-nowarn', '-Xmaxerrs', '1000000', '-encoding', 'UTF-8', '-proc:none',
		'-cp', ':'.join([kout] + lib_cp()), '-d', jout, '@' + argfile]
	r = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
	return r.stdout


def main():
	keep_out = set()
	ko = os.path.join(ROOT, 'build-tools/keep-out.txt')
	if os.path.exists(ko):
		keep_out = {l.split('#')[0].strip() for l in open(ko) if l.split('#')[0].strip()}
	work = tempfile.mkdtemp(prefix='excl-')
	src_dir, kout, jout = os.path.join(work, 'src'), os.path.join(work, 'k'), os.path.join(work, 'j')
	gen = os.path.join(ROOT, 'target/generated-sources/r')
	files = [f for f in all_sources() if f not in keep_out]
	rounds = 0
	while True:
		rounds += 1
		layout(files, src_dir)
		kotlin_out = run_kotlin(src_dir, kout, gen)
		if os.environ.get('EXCLUDES_LOG'):
			open(os.path.join(os.environ['EXCLUDES_LOG'], 'round%02d-kotlin.txt' % rounds), 'w').write(kotlin_out)
		bad = {p for p in errors_in(kotlin_out, r'^' + re.escape(src_dir) + r'/(\S+?\.kt):\d+:\d+: error')}
		stub_bad = errors_in(kotlin_out, r'^(' + re.escape(STUBS) + r'/\S+?\.kt):\d+:\d+: error')
		if not bad and ('error' in kotlin_out or 'exception' in kotlin_out) and not stub_bad:
			sys.exit('kotlinc failed:\n' + kotlin_out[-3000:])
		if not bad:
			java_out = run_javac(src_dir, kout, jout, gen)
			if os.environ.get('EXCLUDES_LOG'):
				open(os.path.join(os.environ['EXCLUDES_LOG'], 'round%02d-java.txt' % rounds), 'w').write(java_out)
			bad = {p for p in errors_in(java_out, r'^' + re.escape(src_dir) + r'/(\S+?\.java):\d+: error')}
			stub_bad |= errors_in(java_out, r'^(' + re.escape(STUBS) + r'/\S+?\.java):\d+: error')
			if not bad and 'error' in java_out and not stub_bad:
				print(java_out[-3000:])
		if stub_bad:
			print('errors in stubs (fix them):', *sorted(stub_bad), sep='\n  ')
		print('round %d: %d files, %d with errors' % (rounds, len(files), len(bad)), flush=True)
		if not bad:
			break
		files = [f for f in files if f not in bad]
	excluded = sorted(set(all_sources()) - set(files))
	print('compiles: %d, left out: %d' % (len(files), len(excluded)))
	if '--write' in sys.argv:
		with open(os.path.join(ROOT, 'build-excludes.txt'), 'w') as f:
			f.write('# Files of src/main/java not compiled yet, each with the first error that kept it out\n')
			f.write('# (made by build-tools/excludes.py; build-tools/keep-out.txt lists those kept out on purpose)\n')
			for e in excluded:
				reason = 'kept out on purpose: see build-tools/keep-out.txt' if e in keep_out else REASONS.get(e, 'waits on files that do not compile yet')
				f.write('%s  # %s\n' % (e, reason))
	shutil.rmtree(work, ignore_errors=True)


if __name__ == '__main__':
	main()
