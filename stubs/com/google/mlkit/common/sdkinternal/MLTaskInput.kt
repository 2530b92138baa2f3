// Stand-in for ML Kit common's task input marker (com.google.mlkit:common; not served here), which
// the served vision-common InputImage implements.
package com.google.mlkit.common.sdkinternal

interface MLTaskInput
