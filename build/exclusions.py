#!/usr/bin/env python3
"""Keeps the exclusion list of pom.xml (run from the project's root, or set REPO).
  exclusions.py add FILE...       add paths (relative to src/main/java or stubs/) to the list
  exclusions.py remove FILE...    take paths off the list
  exclusions.py remove-prefix P... take every path starting with P off the list
  exclusions.py list              print the list
  exclusions.py errors LOG        print the source paths that have errors in a maven log
  exclusions.py loop              compile, exclude the files with errors, repeat until it compiles
"""
import re, sys, os
ROOT = os.environ.get("REPO", os.getcwd())
POM = os.path.join(ROOT, "pom.xml")
B, E = "<!--EXCLUDED-BEGIN-->", "<!--EXCLUDED-END-->"
AREAS = [
 (3, "shared engine types", ["com/amazon/avod/util/", "com/amazon/avod/fsm/", "com/amazon/avod/json/", "amazon/android/config/"]),
 (7, "ads", ["com/amazon/avod/ads/", "com/amazon/avod/media/ads/", "com/amazon/avod/mobileads/"]),
 (11, "live low-latency client", ["com/valvovik/", "app/", "codec/", "decoder/", "com/telvinex/", "com/amazon/avod/playback/sye/"]),
 (4, "media layer", ["com/amazon/avod/media/", "com/amazon/avod/MediaSystem", "com/amazon/avod/di/"]),
 (5, "playback layer", ["com/amazon/avod/playback/", "com/amazon/avod/playbackclient/", "com/amazon/avod/drm/", "com/amazon/avod/prs/", "com/amazon/avod/playbackresource/", "com/amazon/avod/playbackresourcev2/", "com/amazon/avod/playerheuristics/"]),
 (6, "content layer", ["com/amazon/avod/content/", "com/amazon/avod/smoothstream/", "com/amazon/avod/dash/"]),
 (8, "downloads", ["com/amazon/avod/userdownload/", "com/amazon/avod/download/", "com/amazon/avod/fileio/", "com/amazon/avod/sync/", "com/amazon/av/"]),
 (9, "engine services and reporting", ["com/amazon/avod/"]),
 (10, "player SDK", ["com/amazon/video/", "com/amazon/imdb/tv/player/"]),
 (12, "service models, HTTP and RPC", ["com/amazon/atv", "com/amazon/urlvending/", "com/amazon/avtitleactionaggregationservice/", "com/amazon/pvsonaractionservice/", "com/amazon/KiangService/", "com/amazon/mobilepushfrontend", "com/amazon/dv/", "com/amazon/bolthttp/", "com/amazon/CoralAndroidClient/"]),
 (13, "device SDKs and stand-ins", ["com/amazon/firecard/", "com/amazon/client/", "com/amazon/artnative/", "com/amazonaws/", "com/amazon/identity/", "com/amazon/weblab/", "com/amazon/minerva/", "com/amazon/firelauncher/", "com/amazon/android/", "amazon/android/"]),
 (14, "app layer", ["com/amazon/imdb/", "cylavio/"]),
 (2, "other", [""]),
]
# Second copies of first-commit classes that are built from another file: always on the list
# (a second copy of a built class would collide), whatever remove, remove-prefix or loop do.
SECOND_COPIES = {"com/amazon/video/sdk/" + x + ".java" for x in ["PlayerSdkConfig", "player/Player",
    "player/RenderingConfig", "player/error/PlaybackError", "stream/AudioStream", "stream/StreamFeature"]}
def area(p):
    if p in SECOND_COPIES:
        return 1, "second copies: the class is built from another file"
    for n, name, prefixes in AREAS:
        if any(p.startswith(x) for x in prefixes):
            return n, name
def read():
    pom = open(POM).read()
    i, j = pom.index(B), pom.index(E)
    items = set(x.replace("$$", "$") for x in re.findall(r'<exclude name="([^"]+)"/>', pom[i:j]))
    return pom, i, j, items
def write(items):
    pom, i, j, _ = read()
    items = set(items) | SECOND_COPIES
    groups = {}
    for p in items:
        groups.setdefault(area(p), []).append(p)
    out = [B]
    ind = " " * 18
    for (n, name), ps in sorted(groups.items()):
        out.append(f"{ind}<!-- {name}: {len(ps)} files -->")
        out += [f'{ind}<exclude name="{p.replace("$", "$$")}"/>' for p in sorted(ps)]  # Ant reads $$ as $
    out.append(ind + E)
    open(POM, "w").write(pom[:i] + "\n".join(out) + pom[j + len(E):])
def errors(log):
    files = set()
    for line in open(log, errors="replace"):
        m = re.search(r'(?:included-src)/([^\s:\[]+\.(?:kt|java))', line)
        if m and ("ERROR" in line or line.startswith("e:")):
            files.add(m.group(1))
    return files
cmd = sys.argv[1]
if cmd == "add":
    _, _, _, items = read(); write(items | set(sys.argv[2:]))
elif cmd == "remove":
    _, _, _, items = read(); write(items - set(sys.argv[2:]))
elif cmd == "remove-prefix":
    _, _, _, items = read(); write(set(p for p in items if not any(p.startswith(x) for x in sys.argv[2:])))
elif cmd == "list":
    print("\n".join(sorted(read()[3])))
elif cmd == "errors":
    print("\n".join(sorted(errors(sys.argv[2]))))
elif cmd == "loop":
    import subprocess, tempfile
    for i in range(1, 61):
        log = os.path.join(tempfile.gettempdir(), "exclusions-loop.log")
        with open(log, "w") as out:
            rc = subprocess.run(["mvn", "-B", "-o", "clean", "compile"], cwd=ROOT, stdout=out, stderr=subprocess.STDOUT).returncode
        bad = errors(log)
        print(f"round {i}: rc={rc}, files with errors: {len(bad)}", flush=True)
        if rc == 0:
            break
        before = read()[3]
        if not bad or bad <= before:
            sys.exit(f"no progress; see {log}")
        write(before | bad)
