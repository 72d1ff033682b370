#!/bin/bash
# Called by the build (pom.xml, phase initialize) from target/: puts each AAR's classes on the class path
# (target/classes) and makes R and the resource APK with Debian's aapt from src/main/res and the AARs' resources.
set -euo pipefail
BASE="$1"; FRAMEWORK="$2"; PACKAGES="$3"
mkdir -p classes aar-jars aar-res generated-sources/r
EXTRA="$PACKAGES"; S=""
for a in aars/*.aar; do
    n=$(basename "$a" .aar)
    if unzip -p "$a" classes.jar > "aar-jars/$n.jar" 2>/dev/null; then
        (cd classes && unzip -q -n "../aar-jars/$n.jar" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ])
    fi
    if unzip -l "$a" 'res/*' > /dev/null 2>&1; then
        rm -rf "aar-res/$n"; mkdir -p "aar-res/$n"
        (cd "aar-res/$n" && unzip -q -o "../../$a" 'res/*' AndroidManifest.xml)
        # android:lStar (API 31) is unknown to the framework resources that aapt links against.
        grep -rl 'android:lStar' "aar-res/$n/res" | xargs -r sed -i '/android:lStar/d' || true
        # ... nor a format given again to a framework attribute (constraintlayout's android:translationX and others),
        # nor the <id name=".."/> short form of newer ones.
        find "aar-res/$n/res" -name '*.xml' -path '*values*' | xargs -r sed -i -E 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g'
        find "aar-res/$n/res" -name '*.xml' -path '*values*' | xargs -r sed -i -E 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g'
        PKG=$(grep -o 'package="[^"]*"' "aar-res/$n/AndroidManifest.xml" | cut -d'"' -f2)
        # The old support library is here for Glide 3's API only; its resources repeat androidx's.
        case "$PKG" in android.support.*|android.arch.*) rm -rf "aar-res/$n"; continue ;; esac
        S="$S -S aar-res/$n/res"
        EXTRA="$EXTRA:$PKG"
    fi
done
aapt package -f -m --auto-add-overlay -J generated-sources/r -M "$BASE/src/main/AndroidManifest.xml" \
    -S "$BASE/src/main/res" $S -A "$BASE/src/main/assets" -I "$FRAMEWORK" --extra-packages "$EXTRA" -F resources.ap_
