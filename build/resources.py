#!/usr/bin/env python3
"""Unpacks the AARs in target/aar and mends their resources for Debian's aapt v1, which makes R
and the resource APK that Robolectric reads."""
import glob, os, re, shutil, subprocess, zipfile

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
UNPACKED, GEN, CLASSES = "target/aar-unpacked", "target/generated-r", "target/classes"
for folder in (UNPACKED, GEN):
    shutil.rmtree(folder, ignore_errors=True)
os.makedirs(CLASSES, exist_ok=True)


def rewrite(path, *substitutions):
    with open(path, encoding="utf-8") as f:
        text = original = f.read()
    for pattern, replacement in substitutions:
        text = re.sub(pattern, replacement, text)
    if text != original:
        with open(path, "w", encoding="utf-8") as f:
            f.write(text)


def mend(res):
    for folder in glob.glob(res + "/*-v*"):
        version = re.search(r"-v(\d+)", folder)
        if version and int(version.group(1)) >= 31:
            shutil.rmtree(folder)
    values = glob.glob(res + "/values*/*.xml")
    macros = {}
    for path in values:
        with open(path, encoding="utf-8") as f:
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()))
    for path in values:
        rewrite(path,
                (r"<id name=", '<item type="id" name='),
                (r'\s*<macro name="[^"]+">[^<]*</macro>', ""),
                (r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"'),
                (r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>'),
                (r'<attr name="android:lStar"\s*/>', ""))
    for path in glob.glob(res + "/**/*.xml", recursive=True):
        for _ in range(2):  # macros nest
            rewrite(path, (r"@macro/([\w.]+)", lambda m: macros[m.group(1)]))
        if "/layout" in path:
            rewrite(path, (r'"@id/', '"@+id/'))


resource_args, packages = [], []
for aar in sorted(glob.glob("target/aar/*.aar")):
    folder = os.path.join(UNPACKED, os.path.basename(aar)[:-4])
    zipfile.ZipFile(aar).extractall(folder)
    if os.path.exists(folder + "/classes.jar"):
        zipfile.ZipFile(folder + "/classes.jar").extractall(CLASSES)
    if os.path.isdir(folder + "/res"):
        mend(folder + "/res")
        resource_args += ["-S", folder + "/res"]
    if os.path.exists(folder + "/R.txt") and os.path.getsize(folder + "/R.txt") > 0:
        with open(folder + "/AndroidManifest.xml", encoding="utf-8") as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

os.makedirs(GEN)
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
                "-S", "src/main/res", *resource_args,
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--extra-packages", ":".join(packages), "-J", GEN, "-F", "target/resources.apk"], check=True)
r_files = glob.glob(GEN + "/**/R.java", recursive=True)
for path in r_files:
    # core's ColorStateListItem reads android:lStar, which aapt v1 does not know: it gets lStar's index
    rewrite(path, (r"(public static final int ColorStateListItem_lStar = (\d+);)",
                   r"\1 public static final int ColorStateListItem_android_lStar = \2;"))
subprocess.run(["javac", "-nowarn", "-d", CLASSES, *r_files], check=True)
