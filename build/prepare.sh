#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies (classes onto the class path,
# resources beside them), links the app's resources with Debian's aapt into the R classes and the resource
# table, and writes the configuration Robolectric reads.
set -euo pipefail
target=$1
aars=$target/aars
frameworkRes=/usr/share/android-framework-res/framework-res.apk
appPackages=dk.daldelia.android:dk.daldelia.android.account:dk.daldelia.android.accounttransaction:dk.daldelia.android.currency:dk.daldelia.android.dashboard:dk.daldelia.android.deposit:dk.daldelia.android.findus:dk.daldelia.android.investment:dk.daldelia.android.login:dk.daldelia.android.login.signup:dk.daldelia.android.messageservice:dk.daldelia.android.messagethread:dk.daldelia.android.payment:dk.daldelia.android.paymentagreement:dk.daldelia.android.sharedpayment:dk.daldelia.android.totalkredit:dk.daldelia.android.transfer:dk.daldelia.android.wallet

unpack() { # $1 = folder of AARs, $2 = class output folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$aars/unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      if [ -d "$dir/res" ]; then
        # aapt v1 refuses three forms of newer AAR resources: rewrite them in the unpacked copy
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g' {} +
        find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
        if [ -f "$dir/res/values/values.xml" ]; then
          python3 - "$dir/res/values/values.xml" <<'PY'
import re, sys
p = sys.argv[1]
s = open(p, encoding='utf-8').read()
def fix(m):
    seen, out = set(), []
    for a in re.findall(r'<attr\b[^>]*?(?:/>|>.*?</attr>)', re.sub(r'<!--.*?-->', '', m.group(2), flags=re.S), re.S):
        name = re.search(r'name="([^"]+)"', a).group(1)
        if name in seen:
            continue
        seen.add(name)
        if name.startswith('android:'):
            a = re.sub(r'\s+format="[^"]*"', '', a)
        out.append(a)
    return m.group(1) + '\n'.join(out) + m.group(3)
s = re.sub(r'(<declare-styleable[^>]*[^/]>)(.*?)(</declare-styleable>)', fix, s, flags=re.S)
open(p, 'w', encoding='utf-8').write(s)
PY
        fi
      fi
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}
unpack "$aars/main" "$target/classes"
unpack "$aars/test" "$target/test-classes"

resArgs=(-S src/main/res)
extra=$appPackages
for aar in "$aars"/main/*.aar; do
  dir=$aars/unpacked/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resArgs+=(-S "$dir/res")
    extra+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
mkdir -p "$target/generated-sources/r" "$target/assets"
[ -d src/main/assets ] && cp -r src/main/assets/. "$target/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$frameworkRes" \
  "${resArgs[@]}" -A "$target/assets" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$target/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_merged_assets=$(realpath "$target/assets")
android_custom_package=dk.daldelia.mobilebank
PROPS
