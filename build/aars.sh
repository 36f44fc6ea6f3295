#!/usr/bin/env bash
# Run by Maven before compiling. Maven puts no AAR on a class path, so this fetches the Android
# libraries once per clean build (no transitive resolution: the list is pinned), unpacks their
# classes into target/classes (Robolectric's own AARs into target/test-classes), links the
# resources with Debian's aapt and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aars
libraries='
androidx.compose.animation:animation-android:1.7.7
androidx.compose.animation:animation-core-android:1.7.7
androidx.compose.foundation:foundation-android:1.7.7
androidx.compose.foundation:foundation-layout-android:1.7.7
androidx.compose.material:material-ripple-android:1.7.7
androidx.compose.material:material-icons-core-android:1.7.7
androidx.compose.material3:material3-android:1.3.1
androidx.compose.runtime:runtime-android:1.7.7
androidx.compose.runtime:runtime-saveable-android:1.7.7
androidx.compose.ui:ui-android:1.7.7
androidx.compose.ui:ui-geometry-android:1.7.7
androidx.compose.ui:ui-graphics-android:1.7.7
androidx.compose.ui:ui-text-android:1.7.7
androidx.compose.ui:ui-unit-android:1.7.7
androidx.compose.ui:ui-util-android:1.7.7
androidx.activity:activity:1.9.3
androidx.activity:activity-ktx:1.9.3
androidx.activity:activity-compose:1.9.3
androidx.core:core:1.13.1
androidx.core:core-ktx:1.13.1
androidx.lifecycle:lifecycle-common-jvm:2.8.7:jar
androidx.lifecycle:lifecycle-common-java8:2.8.7:jar
androidx.lifecycle:lifecycle-livedata:2.8.7
androidx.lifecycle:lifecycle-livedata-core:2.8.7
androidx.lifecycle:lifecycle-process:2.8.7
androidx.lifecycle:lifecycle-runtime-android:2.8.7
androidx.lifecycle:lifecycle-runtime-compose-android:2.8.7
androidx.lifecycle:lifecycle-runtime-ktx-android:2.8.7
androidx.lifecycle:lifecycle-viewmodel-android:2.8.7
androidx.lifecycle:lifecycle-viewmodel-ktx:2.8.7
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.7
androidx.savedstate:savedstate:1.2.1
androidx.savedstate:savedstate-ktx:1.2.1
androidx.annotation:annotation-jvm:1.8.1:jar
androidx.annotation:annotation-experimental:1.4.1
androidx.arch.core:core-common:2.2.0:jar
androidx.arch.core:core-runtime:2.2.0
androidx.collection:collection-jvm:1.4.4:jar
androidx.concurrent:concurrent-futures:1.1.0:jar
androidx.customview:customview-poolingcontainer:1.0.0
androidx.emoji2:emoji2:1.3.0
androidx.graphics:graphics-path:1.0.1
androidx.profileinstaller:profileinstaller:1.3.1
androidx.startup:startup-runtime:1.1.1
androidx.tracing:tracing:1.0.0
androidx.versionedparcelable:versionedparcelable:1.1.1
androidx.autofill:autofill:1.0.0
androidx.asynclayoutinflater:asynclayoutinflater:1.0.0
androidx.coordinatorlayout:coordinatorlayout:1.0.0
androidx.cursoradapter:cursoradapter:1.0.0
androidx.customview:customview:1.0.0
androidx.documentfile:documentfile:1.0.0
androidx.drawerlayout:drawerlayout:1.0.0
androidx.exifinterface:exifinterface:1.0.0
androidx.fragment:fragment:1.0.0
androidx.interpolator:interpolator:1.0.0
androidx.legacy:legacy-support-core-ui:1.0.0
androidx.legacy:legacy-support-core-utils:1.0.0
androidx.loader:loader:1.0.0
androidx.localbroadcastmanager:localbroadcastmanager:1.0.0
androidx.print:print:1.0.0
androidx.slidingpanelayout:slidingpanelayout:1.0.0
androidx.swiperefreshlayout:swiperefreshlayout:1.0.0
androidx.viewpager:viewpager:1.0.0
com.google.guava:listenablefuture:1.0:jar
javax.inject:javax.inject:1:jar
com.google.android.gms:play-services-code-scanner:16.1.0
com.google.android.gms:play-services-base:18.1.0
com.google.android.gms:play-services-basement:18.1.0
com.google.android.gms:play-services-tasks:18.0.2
com.google.mlkit:barcode-scanning-common:17.0.0
com.google.mlkit:common:18.9.0
com.google.mlkit:vision-common:17.0.0
com.google.android.odml:image:1.0.0-beta1
com.google.firebase:firebase-components:16.1.0
com.google.firebase:firebase-encoders-json:17.1.0
com.google.firebase:firebase-annotations:16.0.0:jar
com.google.firebase:firebase-encoders:16.1.0:jar
com.google.android.datatransport:transport-api:2.2.1
com.google.android.datatransport:transport-backend-cct:2.3.3
com.google.android.datatransport:transport-runtime:2.2.6
androidx.test:monitor:1.8.0
androidx.test.espresso:espresso-idling-resource:3.7.0
'
if [ ! -f "$out/done" ]; then
    mkdir -p "$out" target/classes target/test-classes
    {
        echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
        for coordinate in $libraries; do
            IFS=: read -r group artifact version type <<<"$coordinate"
            echo "<dependency><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version><type>${type:-aar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        done
        echo '</dependencies></project>'
    } >"$out/pom.xml"
    mvn -q -B -f "$out/pom.xml" dependency:copy-dependencies -DoutputDirectory=files
    for file in "$out"/files/*; do
        name=$(basename "$file")
        case "$name" in
            monitor-*|espresso-idling-resource-*) classes=target/test-classes ;;
            *) classes=target/classes ;;
        esac
        if [[ "$name" == *.aar ]]; then
            dir="$out/${name%.aar}"
            unzip -qo "$file" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
            done
            # Debian's aapt 10 rejects the <id name=.../> shorthand and lacks android:lStar (API 29).
            if [ -d "$dir/res" ]; then
                find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
            fi
        else
            unzip -qo "$file" -d "$classes"
        fi
    done
    touch "$out/done"
fi

resources=(-S src/main/res)
packages=()
for dir in "$out"/*/; do
    [[ "$dir" == */files/ || "$dir" == */monitor-* || "$dir" == */espresso-* ]] && continue
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
rm -rf target/generated-r && mkdir -p target/generated-r target/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" \
    --extra-packages "$extra" -J target/generated-r -F target/resources.ap_
# The app keeps its own R.java (src/main/java); public.xml pins the ids that it names.
rm -f target/generated-r/com/quaroren/ffmonitor/R.java
javac -nowarn -d target/classes $(find target/generated-r -name R.java)

mkdir -p target/test-classes/com/android/tools
cat >target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_merged_assets=$PWD/target/assets
android_custom_package=com.quaroren.ffmonitor
PROPERTIES
