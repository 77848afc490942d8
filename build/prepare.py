#!/usr/bin/env python3
"""Build helper, run by Maven before compiling (see pom.xml).

Maven puts no AAR on a class path and there is no Android Gradle plugin here, so this script:
1. unpacks each AAR's classes into target/classes (test AARs into target/test-classes);
2. links the app's res/ and the AARs' res/ with Debian's aapt v1 into target/resources.ap_ and R,
   after rewriting the few constructs of newer AARs that aapt v1 cannot read;
3. writes an R class for each library from its own R.txt names, with the app's values;
4. compiles the R sources and writes Robolectric's test_config.properties.
"""
import glob, os, re, shutil, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
APP_PACKAGE = "com.obredor.companion"


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with z.open(name) as jar, zipfile.ZipFile(jar) as classes:
                    for entry in classes.namelist():
                        if entry.endswith(".class") and not entry.startswith("META-INF/"):
                            classes.extract(entry, dest)


def too_new(folder):
    """aapt v1 knows API 29: folders for later versions use names it lacks."""
    return any(re.fullmatch(r"v(\d+)", q) and int(q[1:]) > 29 for q in folder.split("-")[1:])


def rewrite(res):
    """The rewrites that make an AAR's res/ readable by aapt v1."""
    files = glob.glob(os.path.join(res, "*", "*.xml"))
    texts = {f: open(f, encoding="utf-8").read() for f in files}
    macros = {}
    for text in texts.values():
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    for f, text in texts.items():
        text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
        while "@macro/" in text:
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
        text = re.sub(r"<id name=(\"[^\"]+\")\s*/>", r'<item type="id" name=\1/>', text)
        text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
        text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
        text = re.sub(r'<attr name="android:lStar"\s*/>', "", text)
        if os.path.basename(os.path.dirname(f)).startswith("layout"):
            text = text.replace('"@id/', '"@+id/')
        if text != texts[f]:
            open(f, "w", encoding="utf-8").write(text)


def symbols(path):
    """R.txt lines as {(type, name): (java type, value)}."""
    out = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            out[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return out


def library_r(package, names, app):
    by_type = {}
    for (kind, name), (java, _) in names.items():
        value = app.get((kind, name), (java, "0" if java == "int" else "{ }"))[1]
        if kind == "styleable" and name == "ColorStateListItem_android_lStar":
            value = app.get((kind, "ColorStateListItem_lStar"), (java, "0"))[1]
        if java == "int[]":
            value = "new int[] " + value
        by_type.setdefault(kind, []).append(f"    public static {java} {name} = {value};")
    body = "".join(f"  public static final class {kind} {{\n" + "\n".join(fields) + "\n  }\n"
                   for kind, fields in sorted(by_type.items()))
    return f"package {package};\n\npublic final class R {{\n{body}}}\n"


def main():
    classes, test_classes = os.path.join(T, "classes"), os.path.join(T, "test-classes")
    aar_res, r_src = os.path.join(T, "aar-res"), os.path.join(T, "r-src")
    shutil.rmtree(aar_res, ignore_errors=True)
    shutil.rmtree(r_src, ignore_errors=True)
    os.makedirs(r_src)
    for aar in glob.glob(os.path.join(T, "aar/test/*.aar")):
        unpack_classes(aar, test_classes)
    libraries, res_dirs = [], []
    for aar in sorted(glob.glob(os.path.join(T, "aar/main/*.aar"))):
        unpack_classes(aar, classes)
        lib = os.path.join(aar_res, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                top = name.split("/")
                if name in ("R.txt", "AndroidManifest.xml") or (
                        top[0] == "res" and len(top) > 2 and top[2] and not too_new(top[1])):
                    z.extract(name, lib)
        res = os.path.join(lib, "res")
        if os.path.isdir(res):
            rewrite(res)
            res_dirs.append(res)
        r_txt = os.path.join(lib, "R.txt")
        if os.path.isdir(res) and os.path.isfile(r_txt) and os.path.getsize(r_txt) > 0:
            package = re.search(r'package="([^"]+)"', open(os.path.join(lib, "AndroidManifest.xml")).read()).group(1)
            libraries.append((package, r_txt))
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST,
               "-S", os.path.join(ROOT, "src/main/res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-I", FRAMEWORK, "-J", r_src, "-F", os.path.join(T, "resources.ap_"),
                "--output-text-symbols", r_src]
    subprocess.run(command, check=True)
    app = symbols(os.path.join(r_src, "R.txt"))
    done = {APP_PACKAGE}
    for package, r_txt in libraries:
        if package in done:
            continue
        done.add(package)
        folder = os.path.join(r_src, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        open(os.path.join(folder, "R.java"), "w").write(library_r(package, symbols(r_txt), app))
    sources = glob.glob(os.path.join(r_src, "**", "*.java"), recursive=True)
    subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "-d", classes] + sources, check=True)
    config = os.path.join(test_classes, "com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    open(config, "w").write(f"android_merged_manifest={MANIFEST}\n"
                            f"android_resource_apk={os.path.join(T, 'resources.ap_')}\n"
                            f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    main()
