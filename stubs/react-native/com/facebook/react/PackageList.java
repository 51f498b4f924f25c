// Stand-in for the autolinked package list that React Native's Gradle plugin generates: no
// autolinked package is known here, so it starts empty and can be added to.
package com.facebook.react;

import android.app.Application;
import java.util.ArrayList;

public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
