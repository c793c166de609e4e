#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied to target/aar (their classes into target/classes,
# androidx.test:monitor's into target/test-classes) and links the app's, Capacitor's and the AARs'
# resources with Debian's aapt into target/resources.ap_, generating R for the library packages.
# Usage: build/link-resources.sh <capacitor src/main dir>
set -euo pipefail
capacitor=$1
out=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r"

res=()
for aar in "$out"/aar/*.aar "$out"/aar-test/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar/unpacked/$name"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    classes="$out/classes"
    [ "$name" = monitor ] && classes="$out/test-classes"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    case "$name" in
        # aapt v1 rejects their <id name=.../>; the ids are declared below instead.
        lifecycle-runtime|lifecycle-viewmodel|savedstate|monitor) ;;
        *) [ -d "$dir/res" ] && res+=(-S "$dir/res") ;;
    esac
done

ids="$out/aar/ids/res/values"
mkdir -p "$ids"
cat > "$ids/ids.xml" <<'XML'
<resources>
    <item type="id" name="view_tree_lifecycle_owner"/>
    <item type="id" name="view_tree_view_model_store_owner"/>
    <item type="id" name="view_tree_saved_state_registry_owner"/>
</resources>
XML

# framework-res.apk is API 29; androidx.core declares android:attr/lStar (API 31), so a
# one-attribute "android" package supplies it under its SDK 31+ id.
lstar="$out/lstar"
mkdir -p "$lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
cat > "$lstar/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -I "$framework" -F "$lstar/lstar.apk"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I "$framework" -I "$lstar/lstar.apk" \
    -S src/main/res -S "$capacitor/res" "${res[@]}" -S "$out/aar/ids/res" -A "$capacitor/assets" \
    --custom-package com.getcapacitor.android \
    --extra-packages androidx.core:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
