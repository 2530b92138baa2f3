/*
 * Describes a function class by delegating its container, parameters, class descriptor and name to
 * the wrapped FunctionClass, and computes its supertypes from the function kind and arity.
 * computeSupertypes picks one or two built-in class names, looks each up across the module's
 * dependencies, and builds a type for each from the trailing type parameters of the source.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class FunctionClassDescriptor extends AbstractClassDescriptor {
    public final FunctionClass source;

    public FunctionClassDescriptor(FunctionClass functionClass) {
        super(functionClass.storageManager);
        this.source = functionClass;
    }

    @Override
    public final DeclarationDescriptor getOuterDescriptor() {
        return this.source;
    }

    @Override
    public final boolean isInner() {
        return true;
    }

    @Override
    public final Collection computeSupertypes() {
        Iterable iterable;
        FunctionClass fc = this.source;
        int numParameters = fc.arity;
        FunctionKind functionKind = fc.functionKind;
        // Plain and suspend kinds have FUNCTION_ID as their only supertype name; the K kinds add
        // the plain or suspend class for the same arity, so a KFunction of arity 2 also gets the
        // name from FunctionKind.Function.className(2).
        switch (functionKind) {
            case Function -> iterable = Lists.singleton(FunctionClass.FUNCTION_ID);
            case KFunction -> iterable = Lists.of(FunctionClass.K_FUNCTION_ID,
                    new Pair(StandardNames.FUNCTION_PACKAGE, FunctionKind.Function.className(numParameters)));
            case SuspendFunction -> iterable = Lists.singleton(FunctionClass.FUNCTION_ID);
            case KSuspendFunction -> iterable = Lists.of(FunctionClass.K_FUNCTION_ID,
                    new Pair(StandardNames.SUSPEND_FUNCTION_PACKAGE, FunctionKind.SuspendFunction.className(numParameters)));
            default -> {
                Unreachable.fail();
                return null;
            }
        }
        // Names are resolved against the module of the function class's containing declaration.
        ModuleDescriptor descriptor = ((ModuleHolder) fc.containingDeclaration).getModule();

        Iterable<Pair> collection = iterable;

        List list = new ArrayList(Iterables.collectionSizeOrDefault(collection, 10));

        Iterator iterator = collection.iterator();

        while (iterator.hasNext()) {
            Pair fqName = (Pair) iterator.next();
            ClassDescriptor classDescriptor = DescriptorLookup.findClassAcrossModuleDependencies(descriptor, fqName);
            if (classDescriptor != null) {
                List fcParameters = fc.parameters;
                // Uses only as many source type parameters as the found class declares, taken from
                // the end; with four source parameters and a class declaring two, the last two
                // become its arguments.
                int parametersCount = classDescriptor.getTypeConstructor().getParameters().size();
                Iterable parametersSubList = Collections.takeLast(parametersCount, fcParameters);

                List arguments = new ArrayList(Iterables.collectionSizeOrDefault(parametersSubList, 10));
                Iterator projectionsIterator = parametersSubList.iterator();
                while (projectionsIterator.hasNext()) {
                    TypeParameterDescriptor typeParameterDescriptor = (TypeParameterDescriptor) projectionsIterator.next();
                    arguments.add(new TypeProjectionImpl(typeParameterDescriptor.getDefaultType()));
                }
                list.add(KotlinTypeFactory.simpleType(BuiltInTypes.ANY_TYPE,
                        classDescriptor, arguments));
            } else {
                // A missing built-in class is reported and the whole computation returns null
                // rather than a partial list.
                Errors.reportMissing(fqName, " not found", "Built-in class ");
                return null;
            }
        }
        return Collections.toList(list);
    }

    @Override
    public final SourceElement getSource() {
        return SourceElement.NO_SOURCE;
    }

    @Override
    public final List getParameters() {
        return this.source.parameters;
    }

    @Override
    public final ClassDescriptor getClassDescriptor() {
        return this.source;
    }

    @Override
    public final String toString() {
        return this.source.toString();
    }
}
