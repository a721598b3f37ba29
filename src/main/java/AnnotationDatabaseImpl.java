/*
 * Supplies a fixed index of injection points for the Guice annotation database. Each fill method
 * adds to a collection passed in by the caller, so whatever is already in it stays unless a key is
 * overwritten. Annotated fields are grouped first by annotation class name, then by declaring
 * class name, ending in a set of field names. The method and constructor maps are never touched.
 * The fragment manager types are added only when FragmentUtil reports that kind of fragment
 * support.
 */
import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

public class AnnotationDatabaseImpl extends AnnotationDatabase {

	@Override
	public void fillAnnotationClassesAndFieldsNames( HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToFieldSet ) {
		String annotationClassName;
		Map<String, Set<String>> mapClassWithInjectionNameToFieldSet;

		annotationClassName         = "com.google.inject.Inject";
		// Get-or-create keeps any entries already stored under this annotation; only a missing
		// annotation key gets a fresh inner map.
		mapClassWithInjectionNameToFieldSet = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationClassName);
		if ( mapClassWithInjectionNameToFieldSet == null ) {
			mapClassWithInjectionNameToFieldSet = new HashMap<String, Set<String>>();
			mapAnnotationToMapClassWithInjectionNameToFieldSet.put( annotationClassName, mapClassWithInjectionNameToFieldSet );
		}

		Set<String> fieldNameSet;

		fieldNameSet = new HashSet<String>();
		fieldNameSet.add( "alarmManager" );
		// put replaces any field set already stored for this class instead of merging into it, so
		// earlier names for MainActivity under Inject would be lost.
		mapClassWithInjectionNameToFieldSet.put( "com.cyretor.nightscreen.MainActivity", fieldNameSet );

		fieldNameSet = new HashSet<String>();
		fieldNameSet.add( "alarmManager" );
		mapClassWithInjectionNameToFieldSet.put( "com.cyretor.nightscreen.OnBootReceiver", fieldNameSet );

		annotationClassName         = "roboguice.inject.InjectView";
		// Same get-or-create step as for Inject, giving InjectView its own inner map.
		mapClassWithInjectionNameToFieldSet = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationClassName);
		if ( mapClassWithInjectionNameToFieldSet == null ) {
			mapClassWithInjectionNameToFieldSet = new HashMap<String, Set<String>>();
			mapAnnotationToMapClassWithInjectionNameToFieldSet.put( annotationClassName, mapClassWithInjectionNameToFieldSet );
		}

		fieldNameSet = new HashSet<String>();
		fieldNameSet.add( "scheduleCheck" );
		fieldNameSet.add( "filterColorValue" );
		fieldNameSet.add( "enTimeLabel" );
		fieldNameSet.add( "start" );
		fieldNameSet.add( "inTimeLabel" );
		fieldNameSet.add( "increase" );
		fieldNameSet.add( "alwaysShowCheck" );
		fieldNameSet.add( "rateMe" );
		fieldNameSet.add( "filterColorRl" );
		fieldNameSet.add( "decrease" );
		fieldNameSet.add( "inTime" );
		fieldNameSet.add( "schedule" );
		fieldNameSet.add( "alwaysShowText" );
		fieldNameSet.add( "stop" );
		fieldNameSet.add( "opacityValue" );
		fieldNameSet.add( "enTime" );
		fieldNameSet.add( "otherApps" );
		fieldNameSet.add( "endTime" );
		fieldNameSet.add( "opacity" );
		fieldNameSet.add( "initTime" );
		fieldNameSet.add( "alwaysShow" );
		// MainActivity is also listed under Inject, but each annotation has its own inner map, so
		// this put does not overwrite the alarmManager entry.
		mapClassWithInjectionNameToFieldSet.put( "com.cyretor.nightscreen.MainActivity", fieldNameSet );
	}



	@Override
	public void fillAnnotationClassesAndMethods(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToMethodsSet ) {
// No methods containing annotations exist.
	}



	@Override
	public void fillAnnotationClassesAndConstructors(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToConstructorsSet ) {
// No constructors containing annotations exist.
	}



	@Override
	public void fillClassesContainingInjectionPointSet ( HashSet<String> classesContainingInjectionPointsSet ) {
		classesContainingInjectionPointsSet.add( "com.cyretor.nightscreen.MainActivity" );
		classesContainingInjectionPointsSet.add( "com.cyretor.nightscreen.OnBootReceiver" );
	}



	@Override
	public void fillBindableClasses ( HashSet<String> injectedClasses ) {
		// Types the injector may be asked to supply; each add is a no-op if the name is already in
		// the set.
		injectedClasses.add( "android.widget.SeekBar" );
		injectedClasses.add( "android.widget.ImageButton" );
		injectedClasses.add( "android.widget.TextView" );
		injectedClasses.add( "android.widget.CheckBox" );
		injectedClasses.add( "android.app.AlarmManager" );
		injectedClasses.add( "android.widget.RelativeLayout" );
		injectedClasses.add( "android.widget.Button" );
		injectedClasses.add( "android.view.View" );

		// Both flags can be true, in which case both FragmentManager types are registered.
		if (FragmentUtil.hasNative) {
			injectedClasses.add("android.app.FragmentManager");
		}
		if (FragmentUtil.hasSupport) {
			injectedClasses.add("android.support.v4.app.FragmentManager");
		}
	}

}
