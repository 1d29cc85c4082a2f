/*
 * Merges node references and descriptors from one or more ChronologyFields sources into public
 * fields that start out null. copyFrom reads each accessor once and checks the result with
 * isSetNode or isSetDescriptor, both of which treat null the same as unset. A later call can
 * therefore only replace a slot with another set value and never clears one. Each field holds the
 * very object the source returned.
 */
package app.ticket.state;

import datetime.Descriptor;
import datetime.NodeRef;
import chrono.ChronologyFields;

/**
 * Holds node references and descriptors taken over from a {@link ChronologyFields} source.
 * copyFrom() only takes values that report themselves as set and keeps the others.
 */
public final class ValueSnapshot {

    /**
     * Twelve node slots, each filled by copyFrom from the source accessor of the same name; they
     * are public, so other code may also assign or clear them directly.
     */
    public NodeRef nodeC;
    public NodeRef nodeM;
    public NodeRef nodeH;
    public NodeRef nodeB;
    public NodeRef nodeY;
    public NodeRef nodeL;
    public NodeRef nodeQ;
    public NodeRef nodeT;
    public NodeRef nodeJ;
    public NodeRef nodeZ;
    public NodeRef nodeCValue;
    public NodeRef nodeN;

    /**
     * Twenty-three descriptor slots, filled the same way through isSetDescriptor; descI2 is read
     * from descI2(), separately from descI.
     */
    public Descriptor descE;
    public Descriptor descD;
    public Descriptor descL;
    public Descriptor descK;
    public Descriptor descG;
    public Descriptor descF;
    public Descriptor descZ;
    public Descriptor descLowerE;
    public Descriptor descA;
    public Descriptor descLowerF;
    public Descriptor descX;
    public Descriptor descJ;
    public Descriptor descI;
    public Descriptor descLowerK;
    public Descriptor descP;
    public Descriptor descR;
    public Descriptor descS;
    public Descriptor descI2;
    public Descriptor descW;
    public Descriptor descY;
    public Descriptor descXUpper;
    public Descriptor descLowerD;
    public Descriptor descLowerM;

    /**
     * Null-safe test: a null descriptor counts as unset, so copyFrom keeps the old field value
     * instead of calling isSet() on null and throwing.
     */
    public static boolean isSetDescriptor(Descriptor d) {
        if (d == null) return false;
        return d.isSet();
    }

    /**
     * Same rule for nodes: null is reported as unset rather than dereferenced.
     */
    public static boolean isSetNode(NodeRef n) {
        if (n == null) return false;
        return n.isSet();
    }

    /**
     * source must not be null, since the first accessor call would throw. If any accessor or
     * isSet() throws partway, the fields assigned before that point stay changed, because nothing
     * is rolled back.
     */
    public final void copyFrom(ChronologyFields source) {
        NodeRef nodeC = source.nodeC();
        // Example: if nodeC already holds a set reference and the source returns one whose isSet()
        // is false, the old reference stays; a set reference from the source would replace it.
        if (ValueSnapshot.isSetNode(nodeC)) this.nodeC = nodeC;
        NodeRef nodeM = source.nodeM();
        if (ValueSnapshot.isSetNode(nodeM)) this.nodeM = nodeM;
        NodeRef nodeH = source.nodeH();
        if (ValueSnapshot.isSetNode(nodeH)) this.nodeH = nodeH;
        NodeRef nodeB = source.nodeB();
        if (ValueSnapshot.isSetNode(nodeB)) this.nodeB = nodeB;
        NodeRef nodeY = source.nodeY();
        if (ValueSnapshot.isSetNode(nodeY)) this.nodeY = nodeY;
        NodeRef nodeL = source.nodeL();
        if (ValueSnapshot.isSetNode(nodeL)) this.nodeL = nodeL;
        NodeRef nodeQ = source.nodeQ();
        if (ValueSnapshot.isSetNode(nodeQ)) this.nodeQ = nodeQ;
        NodeRef nodeT = source.nodeT();
        if (ValueSnapshot.isSetNode(nodeT)) this.nodeT = nodeT;
        NodeRef nodeJ = source.nodeJ();
        if (ValueSnapshot.isSetNode(nodeJ)) this.nodeJ = nodeJ;
        NodeRef nodeZ = source.nodeZ();
        if (ValueSnapshot.isSetNode(nodeZ)) this.nodeZ = nodeZ;
        NodeRef nodeCValue = source.nodeCValue();
        if (ValueSnapshot.isSetNode(nodeCValue)) this.nodeCValue = nodeCValue;
        NodeRef nodeN = source.nodeN();
        if (ValueSnapshot.isSetNode(nodeN)) this.nodeN = nodeN;

        // Descriptors go through the same read, test and assign step, with one accessor call per
        // slot.
        Descriptor descE = source.descE();
        if (ValueSnapshot.isSetDescriptor(descE)) this.descE = descE;
        Descriptor descD = source.descD();
        if (ValueSnapshot.isSetDescriptor(descD)) this.descD = descD;
        Descriptor descL = source.descL();
        if (ValueSnapshot.isSetDescriptor(descL)) this.descL = descL;
        Descriptor descK = source.descK();
        if (ValueSnapshot.isSetDescriptor(descK)) this.descK = descK;
        Descriptor descG = source.descG();
        if (ValueSnapshot.isSetDescriptor(descG)) this.descG = descG;
        Descriptor descF = source.descF();
        if (ValueSnapshot.isSetDescriptor(descF)) this.descF = descF;
        Descriptor descZ = source.descZ();
        if (ValueSnapshot.isSetDescriptor(descZ)) this.descZ = descZ;
        Descriptor descLowerE = source.descLowerE();
        if (ValueSnapshot.isSetDescriptor(descLowerE)) this.descLowerE = descLowerE;
        Descriptor descA = source.descA();
        if (ValueSnapshot.isSetDescriptor(descA)) this.descA = descA;
        Descriptor descLowerF = source.descLowerF();
        if (ValueSnapshot.isSetDescriptor(descLowerF)) this.descLowerF = descLowerF;
        Descriptor descX = source.descX();
        if (ValueSnapshot.isSetDescriptor(descX)) this.descX = descX;
        Descriptor descJ = source.descJ();
        if (ValueSnapshot.isSetDescriptor(descJ)) this.descJ = descJ;
        Descriptor descI = source.descI();
        if (ValueSnapshot.isSetDescriptor(descI)) this.descI = descI;
        Descriptor descLowerK = source.descLowerK();
        if (ValueSnapshot.isSetDescriptor(descLowerK)) this.descLowerK = descLowerK;
        Descriptor descP = source.descP();
        if (ValueSnapshot.isSetDescriptor(descP)) this.descP = descP;
        Descriptor descR = source.descR();
        if (ValueSnapshot.isSetDescriptor(descR)) this.descR = descR;
        Descriptor descS = source.descS();
        if (ValueSnapshot.isSetDescriptor(descS)) this.descS = descS;
        Descriptor descI2 = source.descI2();
        if (ValueSnapshot.isSetDescriptor(descI2)) this.descI2 = descI2;
        Descriptor descW = source.descW();
        if (ValueSnapshot.isSetDescriptor(descW)) this.descW = descW;
        Descriptor descY = source.descY();
        if (ValueSnapshot.isSetDescriptor(descY)) this.descY = descY;
        Descriptor descXUpper = source.descXUpper();
        if (ValueSnapshot.isSetDescriptor(descXUpper)) this.descXUpper = descXUpper;
        Descriptor descLowerD = source.descLowerD();
        if (ValueSnapshot.isSetDescriptor(descLowerD)) this.descLowerD = descLowerD;
        Descriptor descLowerM = source.descLowerM();
        if (ValueSnapshot.isSetDescriptor(descLowerM)) this.descLowerM = descLowerM;
    }
}
