/*
 * Describes a function with fixed type parameters, visibility, return type, value parameters and
 * an optional extension receiver, on top of the owner, original, annotations, kind and source kept
 * by CallableDescriptorBase. The external, inline, suspend and hidden queries are constant false.
 * Both copy hooks go through copy, which builds a new instance for a new owner, original, kind,
 * annotations and source. That instance shares the same parameter, receiver, return-type and
 * visibility objects and carries the dispatch receiver across.
 */
package unnamed;

public final class FunctionDescriptorImpl extends CallableDescriptorBase implements CallableMember {

    public final ReceiverParameter extensionReceiver;

    public final ReturnTypeInfo returnType;

    public final ParameterList valueParameters;

    public final VisibilityKind visibility;

    public final TypeParameterList typeParameters;

    public FunctionDescriptorImpl(DeclarationOwner owner, OriginalDescriptor original, Annotations annotations, boolean z, MemberKind kind, TypeParameterList typeParameters, VisibilityKind visibility, ReturnTypeInfo returnType, ParameterList valueParameters, ReceiverParameter extensionReceiver, SourceMarker source) {
        // A null source is replaced by SourceMarker.EMPTY before it reaches the base class, so the
        // base never receives null here.
        super(owner, original, annotations, z, kind, source == null ? SourceMarker.EMPTY : source);
        // Each getClass call throws NullPointerException on null. This makes owner, annotations,
        // kind, visibility and valueParameters required, while typeParameters, returnType and
        // extensionReceiver are stored unchecked.
        owner.getClass();
        annotations.getClass();
        kind.getClass();
        visibility.getClass();
        valueParameters.getClass();
        this.typeParameters = typeParameters;
        this.visibility = visibility;
        this.returnType = returnType;
        this.valueParameters = valueParameters;
        this.extensionReceiver = extensionReceiver;
    }

    @Override
    public final boolean isHidden() {
        return false;
    }

    @Override
    public final ReturnTypeInfo getReturnType() {
        return this.returnType;
    }

    @Override
    public final DescribedMember newCopy(Annotations annotations, MemberKind kind, Declaration newOwner, OriginalRef original, MemberName name, SourceMarker source) {
        return copy(newOwner, original, kind, annotations, source);
    }

    @Override
    public final VisibilityKind getVisibility() {
        return this.visibility;
    }

    @Override
    public final ReceiverParameter getExtensionReceiver() {
        return this.extensionReceiver;
    }

    @Override
    public final CallableDescriptorBase newSubstitutedCopy(Annotations annotations, MemberKind kind, Declaration newOwner, OriginalRef original, MemberName name, SourceMarker source) {
        return copy(newOwner, original, kind, annotations, source);
    }

    public final FunctionDescriptorImpl copy(Declaration newOwner, OriginalRef original, MemberKind kind, Annotations annotations, SourceMarker source) {
        newOwner.getClass();
        kind.getClass();
        annotations.getClass();
        // These casts throw ClassCastException if the caller passes an owner or original of
        // another type.
        DeclarationOwner owner = (DeclarationOwner) newOwner;
        OriginalDescriptor originalDescriptor = (OriginalDescriptor) original;
        ParameterList parameters = this.valueParameters;
        ReceiverParameter receiver = this.extensionReceiver;
        // modifierFlag is the inherited flag of this descriptor, so the copy keeps it.
        FunctionDescriptorImpl result = new FunctionDescriptorImpl(owner, originalDescriptor, annotations, modifierFlag, kind, this.typeParameters, this.visibility, this.returnType, parameters, receiver, source);
        // The dispatch receiver is not a constructor parameter, so it is assigned after
        // construction. Without this line the copy would lose it.
        result.dispatchReceiver = dispatchReceiver;
        return result;
    }

    @Override
    public final boolean isExternal() {
        return false;
    }

    @Override
    public final boolean isInline() {
        return false;
    }

    @Override
    public final boolean isSuspend() {
        return false;
    }

    @Override
    public final TypeParameterSource getTypeParameters() {
        return this.typeParameters;
    }
}
