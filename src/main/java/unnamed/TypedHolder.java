/*
 * Multipurpose holder whose int type decides what the single value slot contains and which of its
 * many interface methods apply to that instance. Constructors fill value according to type, and
 * each method casts value to the payload its role expects, so calling a method meant for another
 * type fails with ClassCastException. Roles include menu callbacks, ContentInfo and Image.Plane
 * accessors, chainable in1 setters that return this, property visitors, codec error forwarding, a
 * compare-and-set state update and protobuf group writing. Feature resolution recursively tries
 * keeping or dropping each prioritized feature and checks each candidate group against camera
 * info.
 */
package unnamed;

import android.content.ClipData;
import android.media.Image;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.camera2.compat.quirk.CloseCameraDeviceOnCameraGraphCloseQuirk;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class TypedHolder implements bw2, w02, e81, jw2, dh0, sn0,
        xj3, sn1, in1, xf1 {

    /**
     * Shared entry placed second in the composite that the int constructor builds for unlisted
     * types.
     */
    public static final w01 DEFAULT_ENTRY = new w01(28);

    // Selects which wrapped behaviour this instance provides.
    public final int type;
    /**
     * Payload whose runtime class depends on type; methods cast it directly, so it must match the
     * role being used.
     */
    public Object value;

    /**
     * Picks the starting payload: 9 a CopyOnWriteArrayList, 18 a HashSet, 22 a ConcurrentHashMap
     * sized 16, 28 a yh0, 12 and 19 helper-built values, 14 a
     * CloseCameraDeviceOnCameraGraphCloseQuirk lookup; every other type gets a t26 holding wp1.u0
     * then DEFAULT_ENTRY.
     */
    public TypedHolder(int type) {
        this.type = type;
        switch (type) {
            case 9:
                this.value = new CopyOnWriteArrayList();
                break;
            case 12:
                this.value = x13.k();
                break;
            case 14:
                this.value = (CloseCameraDeviceOnCameraGraphCloseQuirk) cw0.a().b(CloseCameraDeviceOnCameraGraphCloseQuirk.class);
                break;
            case 18:
                this.value = new HashSet<>();
                break;
            case 19:
                this.value = bx5.a(lt4.b);
                break;
            case 22:
                this.value = new ConcurrentHashMap<>(16);
                break;
            case 28:
                this.value = new yh0();
                break;
            default:
                u96[] entries = {wp1.u0, DEFAULT_ENTRY};
                t26 composite = new t26();
                composite.X = entries;
                this.value = composite;
                break;
        }
    }

    /**
     * Valid only when value holds a p41, which is handed back as the built result.
     */
    @Override
    public jn1 build() {
        return (p41) this.value;
    }

    @Override
    public in1 j() {
        return this;
    }

    // Returns the stream names a feature needs when no use case in the list provides them, otherwise null.
    public static y91 findRequiredStreams(wq1 e, List list) {
        boolean containExtraSupportedSurfaceCombo = !list.isEmpty() && list.stream().anyMatch(useCase -> useCase instanceof pz1);

        // An empty list gives false; any element that is not a cf3 is cast to iv4 for c77.b, so
        // such elements must be iv4.
        boolean containImageAnalysisOnlySupportedSurfaceCombo = !list.isEmpty() && list.stream().anyMatch(useCase -> useCase instanceof cf3 || c77.b((iv4) useCase));

        boolean containImageAnalysisSupportedSurfaceCombo = !list.isEmpty() && list.stream().anyMatch(useCase -> useCase instanceof cf3 || useCase instanceof bz1 || c77.b((iv4) useCase));

        boolean containVideoCaptureSupportedSurfaceCombo = !list.isEmpty() && list.stream().anyMatch(useCase -> c77.b((iv4) useCase));

        // Stays null when the use cases already cover the feature, which makes the method return
        // null.
        String targetStreamName = null;
        aa1 featureSettings = e.a();
        // Each feature kind tests its own flag; for example FPS_RANGE with no cf3, bz1 or c77.b
        // match yields PREVIEW, VIDEO_CAPTURE and IMAGE_ANALYSIS names joined with no separator.
        if (featureSettings == aa1.IMAGE_FORMAT) {
            if (!containExtraSupportedSurfaceCombo) {
                targetStreamName = ax4.IMAGE_CAPTURE.toString();
            }
        } else if (featureSettings == aa1.DYNAMIC_RANGE) {
            if (!containImageAnalysisOnlySupportedSurfaceCombo) {
                targetStreamName = ax4.PREVIEW + "" + ax4.VIDEO_CAPTURE;
            }
        } else if (featureSettings == aa1.FPS_RANGE) {
            if (!containImageAnalysisSupportedSurfaceCombo) {
                targetStreamName = ax4.PREVIEW + "" + ax4.VIDEO_CAPTURE + "" + ax4.IMAGE_ANALYSIS;
            }
        } else if (featureSettings == aa1.VIDEO_STABILIZATION) {
            // Only this branch casts e to y05 to read the stabilization mode; modes other than ON
            // and PREVIEW leave the name null.
            w05 videoStabilization = ((y05) e).a;
            if (videoStabilization == w05.ON) {
                if (!containVideoCaptureSupportedSurfaceCombo) {
                    targetStreamName = ax4.VIDEO_CAPTURE.toString();
                }
            } else if (videoStabilization == w05.PREVIEW) {
                if (!containImageAnalysisSupportedSurfaceCombo) {
                    targetStreamName = ax4.PREVIEW + "" + ax4.VIDEO_CAPTURE + "" + ax4.IMAGE_ANALYSIS;
                }
            }
        } else if (featureSettings == aa1.RECORDING_QUALITY) {
            if (!containVideoCaptureSupportedSurfaceCombo) {
                targetStreamName = ax4.VIDEO_CAPTURE.toString();
            }
        } else {
            // Unknown feature kinds call oy1.d() and return null before any name is built.
            oy1.d();
            return null;
        }

        return targetStreamName != null ? new y91(targetStreamName, e) : null;
    }

    @Override
    public in1 F(on0 on0) {
        return this;
    }

    /**
     * getClass() throws NullPointerException for a null pattern, so null is rejected while the
     * call otherwise changes nothing and allows chaining; s, B and a check their arguments the
     * same way.
     */
    @Override
    public in1 u(ou0 pattern) {
        pattern.getClass();
        return this;
    }

    @Override
    public in1 E() {
        return this;
    }

    @Override
    public in1 h(gi2 receiver) {
        return this;
    }

    @Override
    public in1 r() {
        return this;
    }

    @Override
    public in1 H(u23 receiver) {
        return this;
    }

    @Override
    public in1 z(tz2 receiver) {
        return this;
    }

    @Override
    public in1 e(List list) {
        return this;
    }

    public in1 q() {
        return this;
    }

    @Override
    public in1 s(u9 u9) {
        u9.getClass();
        return this;
    }

    public in1 A() {
        return this;
    }

    @Override
    public in1 B(ph2 callback) {
        callback.getClass();
        return this;
    }

    @Override
    public in1 w() {
        return this;
    }


    @Override
    public in1 a(ou receiver) {
        receiver.getClass();
        return this;
    }

    @Override
    public in1 Q() {
        return this;
    }

    @Override
    public x13 n() {
        return (x13) this.value;
    }

    /**
     * Descriptor kinds with no wrapper here, like this one and the later null-returning visitors,
     * produce null.
     */
    @Override
    public Object D(zz2 descriptor, Object data) {
        return null;
    }

    @Override
    public Object G(eh3 property, Object data) {
        data.getClass();

        ud2 container = (ud2) this.value;

        // Counts how many of the two receiver slots y0 and z0 are set, giving 0, 1 or 2; k0
        // chooses between the two wrapper families, so k0 false with only z0 set gives bf2.
        int receiverCount = (property.y0 != null ? 1 : 0) + (property.z0 != null ? 1 : 0);

        if (property.k0) {
            switch (receiverCount) {
                case 0:
                    return new ce2(container, property);
                case 1:
                    return new fe2(container, property);
                case 2:
                    return new he2(container, property);
            }
        } else {
            switch (receiverCount) {
                case 0:
                    return new xe2(container, property);
                case 1:
                    return new bf2(container, property);
                case 2:
                    return new ef2(container, property);
            }
        }

        oy1.t(property, "Unsupported property: ");

        return null;
    }

    /**
     * Wraps the ud2 payload and the descriptor in an xd2; O, k and t delegate here, so four
     * descriptor kinds share this wrapper.
     */
    @Override
    public Object I(jn1 descriptor, Object data) {
        data.getClass();
        return new xd2((ud2) this.value, descriptor);
    }

    @Override
    public Object O(m90 descriptor, Object data) {
        return I(descriptor, data);
    }

    @Override
    public Object k(fh3 descriptor, Object data) {
        return I(descriptor, data);
    }

    @Override
    public Object t(ih3 descriptor, Object data) {
        return I(descriptor, data);
    }

    @Override
    public Object L(h93 descriptor, Object data) {
        return null;
    }


    @Override
    public Object p(gi2 descriptor, Object data) {
        return null;
    }

    @Override
    public Object J(wz2 descriptor, Object data) {
        return null;
    }

    @Override
    public Object v(lj2 descriptor, Object data) {
        return null;
    }

    @Override
    public Object m(b2 descriptor, Object data) {
        return null;
    }

    @Override
    public Object x(qv0 descriptor, Object data) {
        return null;
    }

    @Override
    public Object l(cy4 descriptor, Object data) {
        return null;
    }

    /**
     * Routes a menu item click through the view's H0 listener to the toolbar's O0 handler; with no
     * listener set it reports the click as not handled.
     */
    @Override
    public boolean i(dw2 menu, MenuItem item) {
        o4 listener = ((ActionMenuView) this.value).H0;
        if (listener != null) {
            rc3 toolbarListener = (rc3) listener;
            return ((Toolbar) toolbarListener.Y).O0.a(item);
        }
        return false;
    }

    /**
     * Cancels callbacks posted with this menu as token, such as the delayed runnable scheduled by
     * C.
     */
    @Override
    public void g(dw2 menu, MenuItem item) {
        o60 popup = (o60) this.value;
        popup.k0.removeCallbacksAndMessages(menu);
    }

    /**
     * Clears all pending callbacks, finds the menu among the showing menus, and posts an m60 for
     * the following menu to run 200 ms after the current uptime, tokened by menu so g can cancel
     * it; a menu not showing returns early.
     */
    @Override
    public void C(dw2 menu, kw2 item) {
        o60 popup = (o60) this.value;
        Handler uiHandler = popup.k0;
        uiHandler.removeCallbacksAndMessages(null);

        int menuIndex = -1;

        ArrayList<n60> showingMenus = popup.m0;
        for (int i = 0; i < showingMenus.size(); i++) {
            if (menu == showingMenus.get(i).b) {
                menuIndex = i;
                break;
            }
        }

        if (menuIndex == -1) {
            return;
        }

        // Null when menu is the last showing one.
        n60 nextMenu =
                (menuIndex + 1) < showingMenus.size() ? showingMenus.get(menuIndex + 1) : null;

        m60 delayedRunnable = new m60(this, nextMenu, item, menu);
        uiHandler.postAtTime(delayedRunnable, menu, SystemClock.uptimeMillis() + 200);
    }

    /**
     * Hands the menu to the overflow presenter C0 only when one is attached.
     */
    @Override
    public void N(dw2 menu) {
        ActionMenuView menuView = (ActionMenuView) this.value;
        zt3 overflowPresenter = menuView.C0;
        if (overflowPresenter != null) {
            overflowPresenter.N(menu);
        }
    }

    /**
     * Codec failures go out with code 1 and any other throwable with code 0, each with its
     * message, to the dispatcher held in the xt3 payload's Y.
     */
    @Override
    public void P(Throwable throwable) {
        if (throwable instanceof MediaCodec.CodecException) {
            MediaCodec.CodecException cause = (MediaCodec.CodecException) throwable;
            h31 errorEventDispatcher = (h31) ((xt3) this.value).Y;
            errorEventDispatcher.b(cause.getMessage(), 1, cause);
        } else {
            h31 errorEventDispatcher = (h31) ((xt3) this.value).Y;
            errorEventDispatcher.b(throwable.getMessage(), 0, throwable);
        }
    }

    /**
     * Stores the delegate only once; a later call while value is non-null goes to a83.r() and
     * keeps the existing delegate.
     */
    public static void setValueIfEmpty(TypedHolder holder, xj3 delegate) {
        if (holder.value == null) {
            holder.value = delegate;
        } else {
            a83.r();
        }
    }

    /**
     * Forwards to the delegate stored by setValueIfEmpty; before that, a83.r() is called and null
     * is returned if it returns.
     */
    @Override
    public Object get() {
        yj3 delegate = (xj3) this.value;
        if (delegate != null) {
            return delegate.get();
        }
        a83.r();
        return null;
    }

    /**
     * Leaves value null, the state setValueIfEmpty needs before it can store a delegate.
     */
    public TypedHolder(int type, boolean flag) {
        this.type = type;
    }

    /**
     * Links both ways: the holder wraps the output and the output's a field points back here,
     * which writeGroup passes to the schema.
     */
    public TypedHolder(dc0 output) {
        this.type = 15;
        this.value = output;
        output.a = this;
    }

    public TypedHolder(int type, Object initialValue) {
        this.type = type;
        this.value = initialValue;
    }

    /**
     * Type 5 holder around an AtomicBoolean seeded with initialState.
     */
    public TypedHolder(boolean initialState) {
        this.type = 5;
        this.value = new AtomicBoolean(initialState);
    }

    /**
     * Type 16 wraps a non-null ContentInfo, since getClass() throws for null before value is set;
     * K, M, c, d and toString read it.
     */
    public TypedHolder(ContentInfo contentInfo) {
        this.type = 16;
        contentInfo.getClass();
        this.value = contentInfo;
    }

    @Override
    public void onSuccess(Object value) {
        // Nothing to do once the operation has completed.
    }

    /**
     * Types 0 and 16 print their payload; a type 0 holder over [x] prints
     * ResolvedFeatureGroup(features=[x]), and other types use Object's default.
     */
    public String toString() {
        switch (this.type) {
            case 0:
                StringBuilder sb = new StringBuilder("ResolvedFeatureGroup(");
                sb.append("features=");
                sb.append(this.value);
                sb.append(")");
                return sb.toString();
            case 16:
                StringBuilder sb5 = new StringBuilder("ContentInfoCompat{");
                sb5.append(this.value);
                sb5.append('}');
                return sb5.toString();
            default:
                return super.toString();
        }
    }

    /**
     * Type 25 wraps the edit text in an lf0.
     */
    public TypedHolder(EditText editText) {
        this.type = 25;
        this.value = new lf0(editText);
    }

    @Override
    public int K() {
        ContentInfo contentInfo = (ContentInfo) this.value;
        return contentInfo.getFlags();
    }

    @Override
    public ContentInfo M() {
        return (ContentInfo) this.value;
    }

    @Override
    public int c() {
        ContentInfo contentInfo = (ContentInfo) this.value;
        return contentInfo.getSource();
    }

    @Override
    public ClipData d() {
        ContentInfo contentInfo = (ContentInfo) this.value;
        return contentInfo.getClip();
    }

    /**
     * f, b and y need an Image.Plane payload and read its row stride, buffer and pixel stride.
     */
    @Override
    public int f() {
        Image.Plane plane = (Image.Plane) this.value;
        return plane.getRowStride();
    }

    @Override
    public ByteBuffer b() {
        Image.Plane plane = (Image.Plane) this.value;
        return plane.getBuffer();
    }

    @Override
    public int y() {
        Image.Plane plane = (Image.Plane) this.value;
        return plane.getPixelStride();
    }


    /**
     * Depth-first search: at index i it first keeps feature i and recurses, returning the first
     * supported group; otherwise it retries without it. With features A and B the candidates tried
     * are {A,B}, {A}, {B}, then {}, each combined with the combo's i0 set.
     */
    public z91 resolveFeatureGroupByPriority(am4 featureCombo, ArrayList<wq1> featureListResolvedByPriority, int i, List<wq1> featureSettingsResolvedByPriority) {
        if (i >= featureListResolvedByPriority.size()) {
            // Base case: merges the combo's i0 set with the features chosen so far into the
            // candidate group.
            Set<wq1> features = (Set<wq1>) y14.d((Set) featureCombo.i0, featureSettingsResolvedByPriority);
            pz6.a("DefaultFeatureGroupResolver", "getFeatureListResolvedByPriority: features = " + features + ", useCases = " + (List) featureCombo.k0);

            ArrayList<Object> featureTypeList = new ArrayList<>(lc0.l(features, 10));
            for (wq1 feature : features) {
                featureTypeList.add(feature.a());
            }

            // Each feature type may appear only once in a group.
            for (Object featureType : jc0.Y(jc0.c0(featureTypeList))) {
                ArrayList<wq1> sameFeatureTypes = new ArrayList<>();
                for (Object feature : features) {
                    if (((wq1) feature).a() == featureType) {
                        sameFeatureTypes.add((wq1) feature);
                    }
                }
                // Two features of one type make the whole candidate unsupported (w91.a) without
                // asking the camera.
                if (sameFeatureTypes.size() > 1) {
                    return w91.a;
                }
            }

            // value must be the c00 camera info on this path; each feature checks its own support
            // first, then b77.a validates the whole group.
            c00 cameraInfo = (c00) this.value;
            TypedHolder featureGroup = new TypedHolder(0, features);
            for (wq1 feature : features) {
                if (!feature.b(cameraInfo, featureCombo)) {
                    pz6.a("CameraInfoInternal", feature + " is not supported.");
                    return w91.a;
                }
            }
            try {
                b77.a(cameraInfo, featureCombo, featureGroup);
            } catch (IllegalArgumentException | w20 e) {
                String tag = pz6.j("CameraInfoInternal");
                if (pz6.h(3, tag)) {
                    Log.d(tag, "CameraInfoInternal.isResolvedFeatureGroupSupported failed", e);
                }
                return w91.a;
            }
            // Success wraps a new type 0 holder of the features in v91, which the callers above
            // return at once.
            return new v91(new TypedHolder(0, features));
        }

        wq1 nextFeature = featureListResolvedByPriority.get(i);

        // Keep branch: adds nextFeature to the features chosen so far.
        List<wq1> resolvedFeatureList = jc0.J(nextFeature, featureSettingsResolvedByPriority);
        z91 resolvedResolution = resolveFeatureGroupByPriority(featureCombo, featureListResolvedByPriority, i + 1, resolvedFeatureList);
        if (resolvedResolution instanceof v91) {
            return resolvedResolution;
        }

        // Drop branch, reached only when the keep branch found no supported group; its result is
        // returned whatever it is.
        return resolveFeatureGroupByPriority(featureCombo, featureListResolvedByPriority, i + 1, featureSettingsResolvedByPriority);
    }

    public bb4 getCurrentState() {
        return (bb4) ((eb4) this.value).h();
    }

    /**
     * Rejects a null config, then passes the yh0 payload's result for it to m20.y.
     */
    public void applyConfig(w01 dataStoreApplyConfig) {
        dataStoreApplyConfig.getClass();
        m20.y(((yh0) this.value).a(dataStoreApplyConfig));
    }

    /**
     * Compare-and-set loop: reads the state, picks the replacement and retries when j fails
     * because another writer changed the state in between, so no concurrent update is lost.
     */
    public void updateIfNewer(bb4 newValue) {
        newValue.getClass();
        eb4 stateFlow = (eb4) this.value;
        Object expected;
        Object update;

        do {
            expected = stateFlow.h();
            update = expected;
            // Unset or am3 states always take the new value; a zl0 is replaced only when
            // newValue.a is strictly larger, so current 3 and new 5 updates while new 3 keeps it;
            // wb1 stays as is.
            if (update instanceof am3 || w42.a(update, lt4.b)) {
                update = newValue;
            } else if (update instanceof zl0) {
                if (newValue.a > ((zl0) update).a) {
                    update = newValue;
                }
            } else if (update instanceof wb1) {
                // -- keep the current state
            } else if (update instanceof h43) {
                // An h43 state is reported through fy0.r and nothing is written; any other state
                // goes to oy1.d() without writing.
                fy0.r("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542");
                return;
            } else {
                oy1.d();
                return;
            }

            // Nulls are swapped for the yv5.a marker before j compares, so a null state is matched
            // as the marker.
            kh1 nullSymbol = yv5.a;
            if (expected == null) {
                expected = nullSymbol;
            }
            if (update == null) {
                update = nullSymbol;
            }
        } while (!stateFlow.j(expected, update));
    }

    /**
     * Writes straight to the dc0 output set by the dc0 constructor.
     */
    public void writeField(int fieldNumber, nt value) {
        ((dc0) this.value).p(fieldNumber, value);
    }

    /**
     * Writes a protobuf group: a tag with wire type 3 (group start), the body through the schema
     * using the output's back-linked holder, then wire type 4 (group end); both tags use
     * fieldNumber so readers can pair them.
     */
    public void writeGroup(int fieldNumber, Object message, xx3 schema) {
        dc0 output = (dc0) this.value;
        y0 groupMessage = (y0) message;
        output.B(fieldNumber, 3);
        schema.e(groupMessage, output.a);
        output.B(fieldNumber, 4);
    }
}
