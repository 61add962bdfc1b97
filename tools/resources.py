#!/usr/bin/env python3
"""Makes the AndroidX AARs and Miso's resources usable on the JVM, for Maven's generate-sources.

1. Unpacks each AAR's classes.jar and libs/*.jar (copied by maven-dependency-plugin into
   target/aar/main and target/aar/test) into target/classes, or target/test-classes for the
   test-only ones.
2. Compiles src/main/res, src/main/assets and the manifest with Debian's aapt against
   framework-res.apk into target/resources.ap_, adding the libraries' plain default values
   (strings, plurals, dimens, colours, integers, bools, ids) that they look up at run time.
3. Writes each library's R class from its R.txt, with the ids that aapt gave (other names get
   unique ids of their own), and Robolectric's test_config.properties.
"""
import glob, os, re, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PLAIN = {"string", "plurals", "dimen", "color", "integer", "bool"}


def unpack(aar, into):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", name):
                with z.open(name) as jar, zipfile.ZipFile(jar) as j:
                    for entry in j.namelist():
                        if entry.endswith(".class") or entry.endswith(".kotlin_module"):
                            j.extract(entry, into)


def library_values(aar, seen, out):
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        r_txt = z.read("R.txt").decode() if "R.txt" in names else ""
        if "res/values/values.xml" in names:
            root = ET.fromstring(z.read("res/values/values.xml"))
            for e in root:
                kind = e.get("type") if e.tag == "item" else e.tag
                text = "".join(e.itertext()).strip()
                plain = kind in PLAIN or (e.tag == "item" and kind == "id" and not text)
                if not plain or text.startswith(("@", "?")) or (kind, e.get("name")) in seen:
                    continue
                seen.add((kind, e.get("name")))
                out.append(ET.tostring(e, encoding="unicode"))
    return package, r_txt


def main():
    os.makedirs(TARGET, exist_ok=True)
    main_aars = sorted(glob.glob(os.path.join(TARGET, "aar/main/*.aar")))
    test_aars = [a for a in sorted(glob.glob(os.path.join(TARGET, "aar/test/*.aar")))
                 if os.path.basename(a) not in {os.path.basename(m) for m in main_aars}]
    for aars, into in ((main_aars, "classes"), (test_aars, "test-classes")):
        stamp = os.path.join(TARGET, into, ".aars-unpacked")
        if not os.path.exists(stamp):
            for aar in aars:
                unpack(aar, os.path.join(TARGET, into))
            open(stamp, "w").close()

    seen, values, libraries = set(), [], {}
    for aar in main_aars + test_aars:
        package, r_txt = library_values(aar, seen, values)
        libraries[package] = libraries.get(package, "") + r_txt
    res = os.path.join(TARGET, "library-res/values")
    os.makedirs(res, exist_ok=True)
    with open(os.path.join(res, "values.xml"), "w") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources '
                'xmlns:ns1="http://schemas.android.com/tools" '
                'xmlns:ns2="urn:oasis:names:tc:xliff:document:1.2">\n')
        f.write("\n".join(values).replace("xmlns:ns1=\"http://schemas.android.com/tools\" ", "")
                .replace("xmlns:ns2=\"urn:oasis:names:tc:xliff:document:1.2\" ", ""))
        f.write("\n</resources>\n")

    # The tests' manifest is the app's with the activity that Compose's test rule starts.
    with open(os.path.join(BASE, "src/main/AndroidManifest.xml")) as f:
        manifest = f.read().replace("</application>", '    <activity android:name='
                                    '"androidx.activity.ComponentActivity" android:exported="true" />\n'
                                    '    </application>')
    merged = os.path.join(TARGET, "AndroidManifest.xml")
    with open(merged, "w") as f:
        f.write(manifest)
    apk = os.path.join(TARGET, "resources.ap_")
    subprocess.run(["aapt", "package", "-f", "--auto-add-overlay", "-M", merged,
                    "-S", os.path.join(BASE, "src/main/res"), "-S", os.path.dirname(res),
                    "-A", os.path.join(BASE, "src/main/assets"), "-I", FRAMEWORK, "-F", apk],
                   check=True)
    dump = subprocess.run(["aapt", "dump", "resources", apk], check=True,
                          capture_output=True, text=True).stdout
    ids = {(m.group(2), m.group(3)): m.group(1) for m in
           re.finditer(r"resource (0x[0-9a-f]+) [\w.]+:(\w+)/(\w+)", dump)}

    # Names that the table lacks get ids of their own, in type numbers that aapt left free.
    free = iter(range(0x20, 0x80))
    type_ids, counters = {}, {}
    out = os.path.join(TARGET, "generated-sources/library-r")
    for package, r_txt in libraries.items():
        classes = {}
        for line in r_txt.splitlines():
            m = re.match(r"(int(?:\[\])?) (\w+) (\w+) (.*)", line)
            if not m:
                continue
            java_type, kind, name, value = m.groups()
            if java_type == "int[]":
                count = value.count(",") + 1 if value.strip("{} ") else 0
                value = "{ " + ", ".join(["0"] * count) + " }"
            elif (kind, name) in ids:
                value = ids[(kind, name)]
            elif kind != "styleable":
                if kind not in type_ids:
                    type_ids[kind] = next(free)
                key = (kind, name)
                if key not in counters:
                    counters[key] = "0x7f%02x%04x" % (type_ids[kind], len(counters))
                value = counters[key]
            classes.setdefault(kind, {})[name] = f"public static {java_type} {name} = {value};"
        folder = os.path.join(out, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, "R.java"), "w") as f:
            f.write(f"package {package};\n\npublic final class R {{\n")
            for kind, fields in classes.items():
                f.write(f"    public static final class {kind} {{\n")
                f.writelines(f"        {field}\n" for field in fields.values())
                f.write("    }\n")
            f.write("}\n")

    config = os.path.join(TARGET, "test-classes/com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={merged}\nandroid_resource_apk={apk}\n"
                "android_custom_package=com.galtevex.miso\n")


if __name__ == "__main__":
    sys.exit(main())
