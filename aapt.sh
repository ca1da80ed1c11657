# Unzips the AARs' classes into target/classes and makes R and the resource apk with Debian's aapt.
set -e
cd target
rm -rf aar-x gen
mkdir -p classes gen
res= pk=
for a in aar/*.aar; do
	d=aar-x/$(basename $a .aar)
	mkdir -p $d && unzip -qo $a -d $d
	for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d classes; done
	[ -d $d/res ] && res="$res -S $d/res" && grep -rlZ '<id name=' $d/res | xargs -0r sed -i 's/<id name=/<item type="id" name=/'
	[ -s $d/R.txt ] && pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -M ../src/main/AndroidManifest.xml -S ../src/main/res $res --extra-packages ${pk#:} -J gen -F resources.apk
javac -nowarn -d classes $(find gen -name R.java)
