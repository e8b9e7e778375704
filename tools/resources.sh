#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt2 into the resource apk that Robolectric reads, and
# puts the AARs' classes on the class path. Called by Maven (generate-sources) with the target folder.
# The committed com/melrino/mipad/R.java stays the app's only R: its ids are pinned with --stable-ids
# and the build fails when a committed id differs from the resource table.
set -euo pipefail
T=$(cd "$1" && pwd)
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
W=$T/res-build
rm -rf "$W" "$T/generated-sources/r"
mkdir -p "$W/aar" "$W/flat" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

# AAR classes onto the class path (main AARs into classes, test-only ones into test-classes).
packages=()
overlays=()
for dir in aars test-aars; do
  dest=$T/classes; [ $dir = test-aars ] && dest=$T/test-classes
  [ -d "$T/$dir" ] || continue
  for aar in "$T/$dir"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ $dir = test-aars ] && [ -e "$T/aars/$name.aar" ] && continue
    x=$W/aar/$name
    mkdir -p "$x"
    unzip -qo "$aar" -d "$x"
    [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$dest"
    for j in "$x"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$dest"; done
    if [ $dir = aars ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      aapt2 compile --dir "$x/res" -o "$W/flat/$name.zip"
      overlays+=(-R "$W/flat/$name.zip")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done

# Other R packages that the code imports, built from the same resource table.
packages+=(com.xiaomi.smarthome.smarthome_utils com.xiaomi.smarthome.library com.xiaomi.account.passportsdk.account_sso)

# Stable ids from the committed R.java (style fields name resources with dots).
python3 - "$ROOT/src/main/java/com/melrino/mipad/R.java" > "$W/stable-ids.txt" <<'PY'
import re, sys
kind = None
for line in open(sys.argv[1]):
    m = re.search(r'class (\w+) \{', line)
    if m and m.group(1) != 'R':
        kind = m.group(1)
    m = re.search(r'int (\w+) = (\d+);', line)
    if m and kind:
        name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
        print(f"com.melrino.mipad:{kind}/{name} = 0x{int(m.group(2)):08x}")
PY

aapt2 compile --dir "$ROOT/src/main/res" -o "$W/flat/app.zip"
assets=(); [ -d "$ROOT/src/main/assets" ] && assets=(-A "$ROOT/src/main/assets")
aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK" --manifest "$ROOT/src/main/AndroidManifest.xml" \
  "${overlays[@]}" -R "$W/flat/app.zip" --auto-add-overlay "${assets[@]}" \
  --java "$W/java" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --stable-ids "$W/stable-ids.txt" --output-text-symbols "$W/R.txt" --no-version-vectors

# The committed R stays the only app R; the other packages' R classes become a source root.
rm -f "$W/java/com/melrino/mipad/R.java"
cp -r "$W/java/." "$T/generated-sources/r/"

# Every committed id must equal the resource table's.
python3 - "$W/stable-ids.txt" "$W/R.txt" <<'PY'
import sys
want = {}
for line in open(sys.argv[1]):
    key, val = line.split(' = ')
    kind, name = key.split(':', 1)[1].split('/', 1)
    want[(kind, name.replace('.', '_'))] = int(val, 16)
have = {}
for line in open(sys.argv[2]):
    parts = line.split()
    if len(parts) == 4 and parts[0] == 'int':
        have[(parts[1], parts[2])] = int(parts[3], 16)
bad = [f"{k[0]}/{k[1]}: R.java 0x{v:08x}, table {('0x%08x' % have[k]) if k in have else 'missing'}"
       for k, v in sorted(want.items()) if have.get(k) != v]
if bad:
    sys.exit("committed R ids differ from the resource table:\n  " + "\n  ".join(bad))
print(f"resources: {len(want)} committed R ids match the resource table")
PY
