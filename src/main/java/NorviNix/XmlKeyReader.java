/*
 * Reads XML pushed in chunks: each chunk is appended to a buffer and scanned one character at a
 * time by the numbered-state machine in scanUntil. That scan can stop at the end of any chunk and
 * resume on the next call, because all progress is kept in fields. As each construct completes, it
 * is reported through the onX methods, which forward to a ContentHandler when the listener is one.
 * In strict mode it tracks namespace scopes and open element names and may throw CryptoException2
 * on unbalanced tags, bad prefixes or a stray '<'. With buildTree it also links ElementNode
 * objects into a tree that selectNode walks with slash-separated paths. Every position is an index
 * into the buffer; with caching off, compact drops consumed text before each append and shifts
 * those indices, counting the dropped characters in bufferOffset.
 */
package NorviNix;

import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Builds on BaseParser for getProperty, release, onError and the charset. All parse progress lives
 * in instance fields, so one instance reads one input stream at a time.
 */
public class XmlKeyReader extends BaseParser {

    /**
     * Holds the input that has not been dropped; every start and end field below is an index into
     * it. With cacheContent on it grows for the whole input, otherwise compact trims its front
     * before each append.
     */
    protected StringBuffer buffer = null;

    /**
     * Also set by setBuildTree(true); it turns on the balance check in endElement and the
     * strict-only throws in scanUntil.
     */
    private boolean strictMode; // strict mode enables namespace processing and well-formedness errors

    /**
     * When set, startElement and endElement create and close ElementNode objects, and delivered
     * text is appended to the current node.
     */
    private boolean buildTree;
    /**
     * True keeps the whole input in buffer so node offsets stay valid; false lets appendInput
     * compact the buffer.
     */
    private boolean cacheContent;
    /**
     * Qualified names of open elements, pushed in startElementName and popped in endElement, used
     * in strict mode to detect an end tag that does not match.
     */
    protected Vector elementStack;
    /**
     * Namespaces taken from xmlns attributes and addPrefixedNamespace while recordNamespaces is
     * set; this same Vector is passed to each ElementNode constructor.
     */
    protected Vector declaredNamespaces;

    private boolean recordNamespaces;
    private int textEnd;
    /**
     * Range of the construct being read: an element or attribute name, an attribute value, or the
     * body of a comment, processing instruction, declaration or section.
     */
    private int nameStart;
    private int nameEnd;

    private String pendingText;
    /**
     * Index of the next character scanUntil reads; the character just read sits at position - 1.
     */
    private int position; // keep track of the position, and reset this on a compact

    /**
     * Attributes of the tag being read. Outside event mode the text loop installs a fresh Vector
     * at each '<', so a list handed to an ElementNode is not reused by later tags.
     */
    protected Vector attributes;

    protected ElementNode rootNode;
    /**
     * Node whose content is being read; new nodes attach under it and endElement moves it back to
     * the parent.
     */
    protected ElementNode currentNode;
    /**
     * Receives events only when the constructor's listener implements ContentHandler; otherwise
     * null and the onX methods do nothing.
     */
    private ContentHandler handler;
    /**
     * When true, attribute pairs and processing-instruction pairs go to onXmlDeclaration instead
     * of the attributes list, and the list is not replaced per tag.
     */
    private boolean eventMode;

    // character table bits: 1 = whitespace, 2 = may start a name, 4 = may appear in a name
    public static final byte[] charTypes = new byte[65536];

    static {
        // Whitespace characters get bit 1 only, so they never start or continue a name.
        charTypes[' '] |= 1;
        charTypes['\t'] |= 1;
        charTypes['\n'] |= 1;
        charTypes['\r'] |= 1;
        charTypes['\f'] |= 1;
        // ':' and '_' and the ASCII letters get 6, bits 2 and 4, so they may start a name and also
        // continue one.
        charTypes[':'] |= 6;
        charTypes['_'] |= 6;
        for (int i = 'A'; i <= 'Z'; i++) {
            charTypes[i] |= 6;
        }
        for (int i = 'a'; i <= 'z'; i++) {
            charTypes[i] |= 6;
        }
        // Non-ASCII ranges that may start a name; splitting the ranges at 0xD6/0xD8 and 0xF6/0xF8
        // leaves 0xD7 and 0xF7 out.
        for (int i = 0xC0; i <= 0xD6; i++) {
            charTypes[i] |= 6;
        }
        for (int i = 0xD8; i <= 0xF6; i++) {
            charTypes[i] |= 6;
        }
        for (int i = 0xF8; i <= 0x2FF; i++) {
            charTypes[i] |= 6;
        }
        for (int i = 0x370; i <= 0x37D; i++) {
            charTypes[i] |= 6;
        }
        for (int i = 0x37F; i <= 0x1FFF; i++) {
            charTypes[i] |= 6;
        }
        for (int i = 0x200C; i <= 0x200D; i++) {
            charTypes[i] |= 6;
        }
        for (int i = 0x2070; i <= 0x218F; i++) {
            charTypes[i] |= 6;
        }
        for (int i = 0x2C00; i <= 0x2FEF; i++) {
            charTypes[i] |= 6;
        }
        for (int i = 0x3001; i <= 0xD7FF; i++) {
            charTypes[i] |= 6;
        }
        for (int i = 0xF900; i <= 0xFDCF; i++) {
            charTypes[i] |= 6;
        }
        for (int i = 0xFDF0; i <= 0xFFFD; i++) {
            charTypes[i] |= 6;
        }

        // Characters from here on get bit 4 only: they may continue a name but not start one, so
        // '1a' is not a name unless setAllowLeadingDigit adds bit 2 to the digits.
        charTypes['-'] |= 4;
        charTypes['.'] |= 4;
        charTypes['\u00B7'] |= 4;
        for (int i = '0'; i <= '9'; i++) {
            charTypes[i] |= 4;
        }
        for (int i = 0x0300; i <= 0x036F; i++) {
            charTypes[i] |= 4;
        }
        for (int i = 0x203F; i <= 0x2040; i++) {
            charTypes[i] |= 4;
        }
    }

    /**
     * Starts as the shared static table; ensureWritableTable swaps in a private copy before any
     * per-instance change, so other readers keep the defaults.
     */
    private byte[] charTable = charTypes;
    /**
     * Current scanner state; 0 is text content, and the others are described at scanUntil.
     */
    private int state = 0;
    private BufferSlicer slicer = null;

    /**
     * Qualified name of the start tag being read, used by startElement and as the end-tag name for
     * a self-closing tag.
     */
    private String currentName = null;
    /**
     * Name of the attribute whose value is being read; "" between attributes.
     */
    private String attributeName = null;

    /**
     * Relaxes the rule in state 31 about what may follow '--' in a comment.
     */
    private boolean htmlComments;

    private boolean resolveXPathOnSet = true;
    /**
     * Finds name=value pairs in a processing instruction: group 1 is the name, group 2 an optional
     * opening quote, group 3 the value, which runs to the matching quote or, when unquoted, over
     * word characters; the trailing \2? consumes the closing quote.
     */
    private static RegexMatcher attrPattern = new RegexMatcher("(\\w*)=(\"|\')?((?:(?<=\')[^\']*)|(?:(?<=\")[^\"]*)|[\\w]*)\\2?");
    private boolean preserveWhitespace; // if true, whitespace around tags is all saved as text content.
    private boolean errorOnEmptyAttr;

    /**
     * Set while inside a SCRIPT element: there a '<' followed by a name reads as text, and only
     * end tags, comments, processing instructions and declarations are recognised.
     */
    private boolean inScript;
    /**
     * Index of the '<' that opened the current tag; it becomes the content end of a closing
     * element and feeds CurrentElementOffset.
     */
    private int elementOffset;
    /**
     * Characters removed by compact so far; adding it to a buffer index gives the offset in the
     * whole input.
     */
    private int bufferOffset;
    /**
     * Raw text range returned by getRawText; textMarkStart is also the point up to which compact
     * may trim.
     */
    private int textMarkStart;
    private int textMarkEnd;
    /**
     * Start of text not yet delivered; textEnd marks where the next flush stops.
     */
    private int textStart;
    /**
     * Builds an attribute value that contains entity references piece by piece.
     */
    private StringBuffer textBuilder;
    /**
     * Range of an entity name, from just after '&' up to the character that ended it.
     */
    private int entityStart;
    private int entityEnd;
    /**
     * True while the current attribute value is being built in textBuilder; getAttributeValue then
     * returns the builder, and endAttribute clears the flag.
     */
    private boolean inEntity;
    /**
     * When set, scanTo calls throwPendingException after each chunk is scanned.
     */
    private boolean checkPendingException;
    private boolean allowLeadingDigit;
    /**
     * When true, '&' in text and in quoted values is ordinary text.
     */
    private boolean entityEventsDisabled;
    /**
     * Name form in events without a resolved namespace: true passes the name as written, false
     * strips any prefix.
     */
    private boolean useLocalNames;
    private boolean disableEvalEntityEvent;
    /**
     * When set, text is delivered at each newline instead of waiting for the next '<'.
     */
    private boolean newlineBreaks;
    /**
     * Value 1 makes readEntity decode entities even when no tree is built.
     */
    private int stringOptions;
    /**
     * With strictMode, makes a '<' that is not followed by a name start, '/', '?' or '!' an error.
     */
    private boolean validateLessThanSign;
    /**
     * One PathEntry per open element in strict mode, holding the namespace resolved at the start
     * tag so the end tag reuses it.
     */
    private Stack<PathEntry> elementNameStack;

    /**
     * Cache for selectNode: an absolute path equal to lastPath returns lastMatchedNode without
     * walking; appendInput clears lastPath.
     */
    private String lastPath;
    private ElementNode lastMatchedNode;
    // bit 1: ignore bad attribute prefixes, bit 2: ignore bad element prefixes
    private int errorOptions = 3;
    /**
     * Prefix scopes; in strict mode a scope is pushed for each start tag and popped for each end
     * tag.
     */
    private NamespaceScope namespaces;
    /**
     * Value of the last 'encoding' pair seen in a processing instruction.
     */
    private String encoding;

    /**
     * owner goes to BaseParser; listener is kept only if it implements ContentHandler, and any
     * other object is ignored.
     */
    public XmlKeyReader(Object listener, Object owner) {
        super(owner);
        this.pendingText = "";
        this.slicer = null;
        this.position = 0;
        this.elementOffset = 0;
        this.bufferOffset = 0;
        this.textMarkStart = 0;
        this.textStart = 0;
        this.textMarkEnd = 0;
        this.textBuilder = new StringBuffer();
        this.entityStart = 0;
        this.entityEnd = 0;
        this.inEntity = false;
        this.handler = null;
        this.checkPendingException = true;
        this.allowLeadingDigit = false;
        this.entityEventsDisabled = false;
        this.useLocalNames = true;
        this.disableEvalEntityEvent = false;
        this.newlineBreaks = true;
        this.stringOptions = 0;
        encoding = "";
        elementNameStack = new Stack<PathEntry>();

        if (listener instanceof ContentHandler) {
            this.handler = (ContentHandler) listener;
        }
        // Must come last: initialize creates the collections that reset then clears.
        this.initialize();
    }

    @Override
    public void release(boolean value) {
        // Drops the buffer, tree, namespace state and attribute lists held here before BaseParser
        // releases its own state.
        this.elementStack = null;
        this.namespaces = null;
        this.attributes = null;
        this.declaredNamespaces = null;
        this.slicer = null;
        this.rootNode = null;
        this.currentNode = null;
        this.buffer = null;
        super.release(value);
    }

    @Override
    protected String getProperty(ConfigAccessor accessor) throws CryptoException2 {
        if (accessor.matches("IgnoreBadAttributePrefixes")) {
            if (accessor.isGet()) {
                return "" + this.isIgnoreBadAttributePrefixes();
            }
            this.setIgnoreBadAttributePrefixes(accessor.booleanValue());
        } else if (accessor.matches("IgnoreBadElementPrefixes")) {
            if (accessor.isGet()) {
                return "" + this.isIgnoreBadElementPrefixes();
            }
            this.setIgnoreBadElementPrefixes(accessor.booleanValue());
        } else if (accessor.matches("CacheContent")) {
            if (accessor.isGet()) {
                return "" + this.isCacheContent();
            }
            this.setCacheContent(accessor.booleanValue());
        } else if (accessor.matches("DisableEvalEntityEvent")) {
            if (accessor.isGet()) {
                return "" + this.isDisableEvalEntityEvent();
            }
            this.setDisableEvalEntityEvent(accessor.booleanValue());
        } else if (accessor.matches("HTMLComments")) {
            if (accessor.isGet()) {
                return "" + this.htmlComments;
            }
            this.htmlComments = accessor.booleanValue();
        } else if (accessor.matches("ResolveXPathOnSet")) {
            if (accessor.isGet()) {
                return "" + this.resolveXPathOnSet;
            }
            this.resolveXPathOnSet = accessor.booleanValue();
        } else if (accessor.matches("CustomNamespace")) {
            // Write-only: a get returns "", a set adds a 'prefix:uri' mapping through
            // addPrefixedNamespace.
            if (accessor.isGet()) {
                return "";
            }
            this.addPrefixedNamespace(accessor.stringValue());
        } else if (accessor.matches("PreserveWhitespace")) {
            if (accessor.isGet()) {
                return "" + this.preserveWhitespace;
            }
            this.preserveWhitespace = accessor.booleanValue();
        } else if (accessor.matches("ErrorOnEmptyAttr")) {
            if (accessor.isGet()) {
                return "" + this.errorOnEmptyAttr;
            }
            this.errorOnEmptyAttr = accessor.booleanValue();
        } else if (accessor.matches("HasXPath") && !accessor.isGet()) {
            return "" + this.hasXPath(accessor.stringValue());
        } else if (accessor.matches("CheckPendingException")) {
            if (accessor.isGet()) {
                return "" + this.checkPendingException;
            }
            this.checkPendingException = accessor.booleanValue();
        } else if (accessor.matches("AllowLeadingDigit")) {
            if (accessor.isGet()) {
                return "" + this.isAllowLeadingDigit();
            }
            this.setAllowLeadingDigit(accessor.booleanValue());
        } else {
            if (accessor.matches("XContents") && accessor.isGet()) {
                return this.getXContents();
            }
            if (accessor.matches("RawText") && accessor.isGet()) {
                return this.getRawText();
            }
            if (accessor.matches("StringProcessingOptions")) {
                if (accessor.isGet()) {
                    return "" + this.getStringOptions();
                }
                this.setStringOptions(accessor.intValue());
            } else {
                // With caching on nothing is compacted, so elementOffset is already absolute;
                // otherwise bufferOffset is added. Example: 40 characters compacted away and the
                // '<' at index 5 gives 45.
                if (accessor.matches("CurrentElementOffset") && accessor.isGet()) {
                    if (!this.cacheContent) {
                        return "" + (this.bufferOffset + this.elementOffset);
                    }
                    return "" + this.elementOffset;
                }
                if (!accessor.matches("ValidateLessThanSign")) {
                    return super.getProperty(accessor);
                }
                if (accessor.isGet()) {
                    return "" + this.validateLessThanSign;
                }
                this.validateLessThanSign = accessor.booleanValue();
            }
        }

        return "";
    }

    protected boolean isDisableEvalEntityEvent() {
        return this.disableEvalEntityEvent;
    }

    protected void setDisableEvalEntityEvent(boolean val) {
        this.disableEvalEntityEvent = val;
    }

    protected int getStringOptions() {
        return this.stringOptions;
    }

    protected void setStringOptions(int val) {
        this.stringOptions = val;
    }

    /**
     * Splits at the first colon, so 'p:urn:x' gives prefix 'p' and URI 'urn:x'; text without a
     * colon is ignored.
     */
    public void addPrefixedNamespace(String attext) {
        int iPos = attext.indexOf(":");
        if (iPos > -1) {
            String prefix = attext.substring(0, iPos);
            String uri = attext.substring(iPos + 1);
            Namespace ns = new Namespace(uri, prefix);
            if (this.recordNamespaces) {
                this.declaredNamespaces.add(ns);
            }

            // Inside open elements, fills in the URI on entries whose displayName is the prefix
            // and whose directory is still empty; before any element the mapping goes into the
            // current scope instead.
            int count = elementNameStack.size();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    PathEntry entry = elementNameStack.get(i);
                    if (entry.displayName.equals(prefix) && entry.directory.equals("")) {
                        entry.directory = uri;
                    }
                }
            } else {
                this.namespaces.add(ns);
            }
        }
    }

    public void setIgnoreBadAttributePrefixes(boolean arg) {
        // & -2 clears bit 1 and keeps the rest, | 1 sets it. The default errorOptions of 3 ignores
        // both kinds of bad prefix.
        this.errorOptions = (arg ? this.errorOptions | 1 : this.errorOptions & -2);
    }

    public boolean isIgnoreBadAttributePrefixes() {
        return (this.errorOptions & 1) != 0;
    }

    public void setIgnoreBadElementPrefixes(boolean arg) {
        // & -3 clears bit 2 and keeps the rest, | 2 sets it.
        this.errorOptions = (arg ? this.errorOptions | 2 : this.errorOptions & -3);
    }

    public boolean isIgnoreBadElementPrefixes() {
        return (this.errorOptions & 2) != 0;
    }

    public String getRawText() {
        return StringUtil.slice(this.buffer, this.textMarkStart, this.textMarkEnd);
    }

    public String getText() {
        // Empty when the pending range is empty or reversed.
        return this.textEnd <= this.textStart ? "" : StringUtil.slice(this.buffer, this.textStart, this.textEnd);
    }

    public String getNameText() {
        return StringUtil.slice(this.buffer, this.nameStart, this.nameEnd);
    }

    /**
     * With entities in the value, appends the unread tail after the last entity to textBuilder and
     * returns the whole build; otherwise returns the plain slice, or "" for an empty range.
     */
    public String getAttributeValue() {
        if (this.inEntity) {
            if (this.nameStart < this.nameEnd) {
                this.textBuilder.append(StringUtil.slice(this.buffer, this.nameStart, this.nameEnd));
            }

            return this.textBuilder.toString();
        } else {
            return this.nameEnd <= this.nameStart ? "" : StringUtil.slice(this.buffer, this.nameStart, this.nameEnd);
        }
    }

    public String getRange(int start, int end) {
        return StringUtil.slice(this.buffer, start, end);
    }

    private void initialize() {
        // Defaults: no tree, caching on, event mode off and '<' validation on; strictMode keeps
        // its field default of false.
        this.buildTree = false;
        this.cacheContent = true;
        this.elementStack = new Vector();
        this.namespaces = new NamespaceScope();
        this.recordNamespaces = true;
        this.attributes = new Vector();
        this.declaredNamespaces = new Vector();
        this.htmlComments = false;
        this.preserveWhitespace = false;
        this.errorOnEmptyAttr = false;
        this.validateLessThanSign = true;
        this.eventMode = false;
        this.reset();
    }

    private void reset() {
        // Puts scanning back to text at the start of a fresh buffer and discards the tree,
        // namespaces, attributes and every index.
        this.state = 0;
        this.inScript = false;
        this.currentName = "";
        this.attributeName = "";
        this.position = 0;
        this.elementOffset = 0;
        this.textMarkStart = 0;
        this.textMarkEnd = 0;
        this.bufferOffset = 0;
        this.textStart = 0;
        this.textEnd = 0;
        this.nameStart = 0;
        this.nameEnd = 0;
        this.entityStart = 0;
        this.entityEnd = 0;
        this.elementStack.clear();
        this.namespaces.clear();
        this.rootNode = null;
        this.currentNode = null;
        this.attributes.clear();
        this.declaredNamespaces.clear();
        this.slicer = new BufferSlicer();
        this.buffer = new StringBuffer();
        this.setCharset("utf-8");
    }

    /**
     * Handle the next part of XML being pushed in.
     */
    public void parse(String s) throws CryptoException2 {
        // Same as appendInput; may throw for malformed input in strict mode.
        this.appendInput(s);
    }

    public void setCacheContent(boolean cache) {
        this.cacheContent = cache;
    }

    public boolean isCacheContent() {
        return this.cacheContent;
    }

    void addAttribute(String name, String ns, String prefix, String value) {
        this.attributes.add(new Attribute(name, ns, prefix, value));
    }

    public boolean isAllowLeadingDigit() {
        return this.allowLeadingDigit;
    }

    public void setAllowLeadingDigit(boolean allow) {
        // Adds bit 2 to '0' through '9' (48 to 57) so names may begin with a digit, first copying
        // the shared table. Only the true case edits the table; the flag is stored either way.
        if (allow) {
            this.ensureWritableTable();

            for (int i = 48; i < 58; ++i) {
                this.charTable[i] |= 2;
            }
        }

        this.allowLeadingDigit = allow;
    }

    public void setBuildTree(boolean build) {
        // A tree forces strict mode and caching, because node content is later sliced from buffer
        // by offset; passing false turns caching off and leaves strictMode as it was.
        this.buildTree = build;
        if (build) {
            this.strictMode = true;
            this.cacheContent = true;
        } else {
            this.cacheContent = false;
        }

    }

    public void appendInput(String s) throws CryptoException2 {
        // lastPath is cleared so path lookups made after this chunk are walked again.
        this.lastPath = "";
        // Compaction, done only without caching, runs before the append so the shifted position
        // still marks where the previous scan stopped.
        if (this.cacheContent) {
            this.buffer.append(s);
        } else {
            this.compact();
            this.buffer.append(s);
        }
        int length = s.length();
        // Scans exactly the new characters: the previous scan normally stopped at the old end of
        // buffer, so position + length is the new end.
        this.scanTo(this.position + length);
    }

    public String getXContents() {
        // Raw markup between the current node's start tag and end tag; empty without a current
        // node or without caching.
        return this.currentNode != null && this.cacheContent ? this.getSlice(this.currentNode.contentStart, this.currentNode.contentEnd) : "";
    }

    public String getSlice(int start, int end) {
        return StringUtil.slice(this.buffer, start, end);
    }

    public boolean hasXPath(String string) {
        boolean ret = false;
        // null, "" and "." give false, as does having no tree root yet.
        if (string != null && !string.equals("") && !string.equals(".")) {
            if (this.rootNode == null) {
                return false;
            }

            ElementNode result = this.selectNode(string);
            if (result != null) {
                ret = true;
            }

            return ret;
        } else {
            return ret;
        }
    }

    /**
     * An absolute path (leading '/') starts at the root; a relative one starts at the current
     * node, or at the root when there is none. StringTokenizer drops empty segments, so 'a//b'
     * walks a then b.
     */
    public ElementNode selectNode(String string) {
        // Repeating the same absolute path returns the cached node.
        if(string.equals(lastPath) && (lastPath.startsWith("/")))
            return lastMatchedNode;
        lastPath = string;
        boolean resetCurrentNode = false;
        if (string.startsWith("/")) {
            resetCurrentNode = true;
            string = string.substring(1);
        }

        ElementNode matchFrom = resetCurrentNode ?
                rootNode : currentNode != null ? currentNode : rootNode;

        StringTokenizer tk = new StringTokenizer(string, "/");

        // A path with no segments, such as '/', returns the start node itself.
        if (tk.hasMoreTokens() && matchFrom != null) {
            matchFrom = matchFrom.select(tk, resetCurrentNode);
        }
        lastMatchedNode = matchFrom;
        return matchFrom;
    }

    /**
     * Delivers already decoded text, then moves both text marks forward so the raw range behind it
     * is not delivered again.
     */
    private void emitText(String txt) {
        if (txt.length() > 0) {
            this.onText(txt);
            if (this.buildTree && this.currentNode != null) {
                this.currentNode.text = this.currentNode.text + txt;
            }

            this.textMarkStart = this.textMarkEnd;
            this.textStart = this.textEnd;
        }
    }

    /**
     * Delivers the pending range textStart..textEnd in one of four ways: 0 all as text, 1 all as a
     * text node, 2 with trailing whitespace split off as a text node, 3 with trailing whitespace
     * held back.
     */
    private void flushText(int type) {
        int endPos = this.textEnd;
        int startPos = this.textStart;
        // Nothing pending: right after a tag without preserveWhitespace the start is left alone;
        // in every other case it jumps to position.
        if (startPos >= endPos) {
            if (!this.preserveWhitespace && this.state == 8) {
                return;
            }

            this.textStart = this.position;
            return;
        }

        switch (type) {
            case 0:
                String val = this.getText();
                this.onText(val);
                if (this.buildTree && this.currentNode != null) {
                    this.currentNode.text = this.currentNode.text + val;
                }
                break;
            case 1:
                this.onTextNode(this.getText());
                break;
            // Used at '<'. For 'hi  <' this gives text 'hi' and text node '  '; with
            // preserveWhitespace the whole 'hi  ' is text.
            case 2:
                if (!this.preserveWhitespace) {
                    while (endPos > this.textStart && (this.charTable[this.buffer.charAt(endPos - 1)] & 1) != 0) {
                        --endPos;
                    }
                }

                if (endPos > this.textStart) {
                    String v = StringUtil.slice(this.buffer, this.textStart, endPos);
                    this.onText(v);
                    if (this.buildTree && this.currentNode != null) {
                        this.currentNode.text = this.currentNode.text + v;
                    }
                }

                if (endPos < this.textEnd) {
                    this.onTextNode(StringUtil.slice(this.buffer, endPos, this.textEnd));
                }
                break;
            // Used at each newline: for 'ab \n' the text 'ab' goes out and textStart stays just
            // after 'b', so ' \n' is joined with what follows.
            case 3:
                while (endPos > this.textStart && (this.charTable[this.buffer.charAt(endPos - 1)] & 1) != 0) {
                    --endPos;
                }

                if (endPos > this.textStart) {
                    String v = StringUtil.slice(this.buffer, this.textStart, endPos);
                    this.onText(v);
                    this.textMarkStart = this.textMarkEnd;
                    if (this.buildTree && this.currentNode != null) {
                        this.currentNode.text = this.currentNode.text + v;
                    }
                }

                this.textStart = endPos;
                return;
        }

        this.textMarkStart = this.textMarkEnd;
        this.textStart = this.textEnd;
    }

    /**
     * Appends the character for lt, gt, amp, apos, quot or a numeric reference; any other name
     * appends nothing, which readEntity treats as undecoded.
     */
    private void decodeEntityRef(StringBuffer buf, int start, int end, StringBuffer rv) {
        int size = end - start;
        if (size == 2 && buf.charAt(start) == 'l' && buf.charAt(start + 1) == 't') {
            rv.append('<');
        } else if (size == 2 && buf.charAt(start) == 'g' && buf.charAt(start + 1) == 't') {
            rv.append('>');
        } else if (size == 3 && buf.charAt(start) == 'a' && buf.charAt(start + 1) == 'm' && buf.charAt(start + 2) == 'p') {
            rv.append('&');
        } else if (size == 4 && buf.charAt(start) == 'a' && buf.charAt(start + 1) == 'p' && buf.charAt(start + 2) == 'o' && buf.charAt(start + 3) == 's') {
            rv.append('\'');
        } else if (size == 4 && buf.charAt(start) == 'q' && buf.charAt(start + 1) == 'u' && buf.charAt(start + 2) == 'o' && buf.charAt(start + 3) == 't') {
            rv.append('"');
        } else if (size > 0 && buf.charAt(start) == '#') {
            try {
                if (buf.charAt(start + 1) == 'x') {
                    long code = StringUtil.parseHex(StringUtil.slice(buf, start + 2, end));
                    rv.append((char) ((int) code));
                } else {
                    int l = Integer.parseInt(StringUtil.slice(buf, start + 1, end));
                    rv.append((char) l);
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * ch is the character that ended the name; the raw fallback keeps it only when it is ';',
     * since other terminators are rescanned by the caller.
     */
    private String readEntity(char ch) {
        StringBuffer buf = new StringBuffer(16);
        // Decoding happens only when building a tree or with stringOptions 1; otherwise entities
        // pass through as written.
        if (this.buildTree || this.stringOptions == 1) {
            this.decodeEntityRef(this.buffer, this.entityStart, this.entityEnd, buf);
        }

        if (buf.length() == 0) {
            String unckeckEntity = this.getRange(this.entityStart, this.entityEnd);
            // In strict mode a name that StringUtil rejects means the '&' before it, at
            // entityStart - 1, was not escaped.
            if (this.strictMode && StringUtil.isInvalidEntity(unckeckEntity)) {
                throw new CryptoException2(204, "Unescaped character " + this.buffer.charAt(this.entityStart - 1) + " in the XML");
            }

            buf.append('&');
            buf.append(unckeckEntity);
            if (ch == ';') {
                buf.append(ch);
            }
        }

        // The handler may replace the result through onEntity.
        if (!this.disableEvalEntityEvent) {
            this.onEntity(this.getRange(this.entityStart, this.entityEnd), buf);
        }

        return buf.toString();
    }

    /**
     * Called when the tag name ends. In strict mode the namespace scope is pushed now, before any
     * attribute, so xmlns on this tag belongs to its scope and endElement can pop it.
     */
    private void startElementName() {
        this.currentName = this.slicer.slice(this.buffer, this.nameStart, this.nameEnd);
        this.nameStart = this.position;
        this.attributeName = "";
        if (this.strictMode) {
            this.namespaces.pushScope();
            this.elementStack.addElement(this.currentName);
        }
    }

    private void endAttributeName() {
        this.attributeName = this.slicer.slice(this.buffer, this.nameStart, this.nameEnd);
        this.nameStart = this.position;
    }

    /**
     * Finishes one attribute whose value is nameStart..nameEnd or the textBuilder build.
     */
    private void endAttribute() {
        int prefixIndex;
        // In strict mode 'xmlns' declares the default namespace and 'xmlns:p' declares p.
        // Attributes earlier in the same tag with that prefix had no namespace yet, so they get it
        // here.
        if (this.strictMode && this.attributeName.startsWith("xmlns")) {
            prefixIndex = this.attributeName.indexOf(":");
            String nodeValue1;
            String prefix;
            if (prefixIndex > 0) {
                prefix = StringUtil.substringFrom(this.attributeName, prefixIndex + 1);
            } else {
                prefix = "";
            }

            nodeValue1 = this.getNameText();
            Namespace ns = new Namespace(nodeValue1, prefix);
            if (this.recordNamespaces) {
                this.declaredNamespaces.add(ns);
            }
            this.namespaces.add(ns);
            for (int i = 0; i < attributes.size(); i++) {
                Attribute a = (Attribute) attributes.get(i);
                if (a != null && prefix.equals(a.getPrefix())) {
                    a.setNamespace(nodeValue1);
                }
            }
            this.onNamespaceDeclaration(prefix, nodeValue1);
        } else {
            if (eventMode) {
                onXmlDeclaration(this.attributeName, this.getAttributeValue());
            } else {
                // An unresolved prefix throws unless ignored; the attribute is then kept under its
                // full name with no namespace. When ignored, the error goes to onError and the
                // namespace is "".
                PathEntry entry = null;
                try {
                    entry = this.parseAttributeName(this.attributeName);
                } catch (CryptoException2 e) {
                    entry = new PathEntry(this.attributeName);
                }
                this.addAttribute(entry.name, entry.directory, entry.displayName, this.getAttributeValue());
            }
        }
        // Resets so the next attribute starts after this one and plain values are read again.
        this.attributeName = "";
        this.nameStart = this.position;
        this.inEntity = false;
    }

    private void closeEmptyElement() throws CryptoException2 {
        // A self-closing tag yields a start and an end event, both with append true.
        this.startElement(true);
        this.endElement(true);
    }

    /**
     * Reports the start tag with namespace, local and qualified name. Without tree and strict mode
     * no namespace is resolved. With a tree the new node attaches under currentNode, or becomes
     * the root, and becomes current.
     */
    private void startElement(boolean append) throws CryptoException2 {
        // The length check first keeps the case-insensitive compare off most names.
        if (this.currentName.length() == 6 && StringUtil.equalsIgnoreCase("SCRIPT", this.currentName)) {
            this.inScript = true;
        }

        PathEntry entry;
        if (!this.buildTree && !this.strictMode) {
            this.onStartTag("", this.useLocalNames ? this.currentName : this.stripPrefix(this.currentName), this.currentName, append);
        } else {
            if (this.strictMode) {
                entry = this.pushElementName(this.currentName, true);
            } else {
                entry = new PathEntry(this.useLocalNames ? this.currentName : this.stripPrefix(this.currentName));
            }

            this.onStartTag(entry.directory, entry.name, this.currentName, append);
            if (this.buildTree) {
                this.currentNode = new ElementNode(this.currentNode, entry, this.attributes, this.declaredNamespaces, this.elementOffset, this.position);
                if (this.currentNode.getParent() == null) {
                    this.rootNode = this.currentNode;
                } else {
                    this.currentNode.getParent().addChild(this.currentNode);
                }
                if(lastMatchedNode == null && lastPath != null && lastPath.length() > 0) {
                    // the last path found nothing; forget it so it is resolved again with the new content
                    lastPath = "";
                }
            }
        }

        this.textMarkStart = this.textMarkEnd;
    }

    /**
     * Pending text is delivered before the end event. append marks a self-closing tag, whose name
     * is currentName; otherwise the end-tag name is sliced from nameStart..nameEnd.
     */
    private void endElement(boolean append) throws CryptoException2 {
        this.flushText(0);
        String nodeValue;
        if (append) {
            nodeValue = this.currentName;
        } else {
            nodeValue = this.slicer.slice(this.buffer, this.nameStart, this.nameEnd);
        }

        if (this.inScript && nodeValue.equalsIgnoreCase("SCRIPT")) {
            this.inScript = false;
        }

        PathEntry index;
        if (!this.buildTree && !this.strictMode) {
            this.onEndTag("", this.useLocalNames ? nodeValue : this.stripPrefix(nodeValue), nodeValue, append);
        } else {
            if (this.strictMode) {
                index = this.pushElementName(nodeValue, false);
            } else {
                index = new PathEntry(this.useLocalNames ? nodeValue : this.stripPrefix(nodeValue));
            }

            // For '<a>x</a>' the content ends at the '<' of '</a>', which is elementOffset; a
            // self-closing node gets empty content.
            if (this.buildTree && this.currentNode != null) {
                this.currentNode.endPosition = this.position;
                if (append) {
                    this.currentNode.contentEnd = this.currentNode.contentStart;
                } else {
                    this.currentNode.contentEnd = this.elementOffset;
                }

                // With preserveWhitespace, whitespace between tags goes out as text nodes and not
                // into node text, so a node whose content is only whitespace gets that content as
                // its text here.
                if (this.preserveWhitespace && this.currentNode.getText().length() == 0 && this.currentNode.contentEnd > this.currentNode.contentStart) {
                    int k = this.currentNode.contentStart;

                    boolean onlyWhiteSpace;
                    for (onlyWhiteSpace = true; onlyWhiteSpace && k < this.currentNode.contentEnd; ++k) {
                        if ((this.charTable[this.buffer.charAt(k)] & 1) == 0) {
                            onlyWhiteSpace = false;
                        }
                    }

                    String content = this.getSlice(this.currentNode.contentStart, this.currentNode.contentEnd);
                    if (onlyWhiteSpace) {
                        this.currentNode.setText(content);
                    }
                }
            }

            // The parent is taken before the callback; the root has none, so currentNode stays on
            // it after the last end tag.
            ElementNode parent = this.currentNode == null ? null : this.currentNode.getParent();
            this.onEndTag(index.directory, index.name, nodeValue, append);
            if (this.buildTree && parent != null) {
                this.currentNode = parent;
            }

            // Strict mode demands the name match the innermost open start tag, then ends each
            // namespace declared on that tag after the end event.
            if (this.strictMode) {
                if (this.elementStack.isEmpty() || !nodeValue.equals(this.elementStack.lastElement())) {
                    throw new CryptoException2(201, "Unbalanced element tag: " + nodeValue);
                }

                this.elementStack.removeElementAt(this.elementStack.size() - 1);
                List nsList = this.namespaces.getScopeNamespaces();
                if (nsList != null) {
                    for (int i = 0; i < nsList.size(); ++i) {
                        Namespace ns = (Namespace) nsList.get(i);
                        this.onNamespaceEnd(ns.getUri());
                    }
                }
                this.namespaces.popScope();
            }

        }
        this.nameStart = this.position;
        this.textMarkStart = this.textMarkEnd;
    }

    /**
     * The body excludes '<!--' and '-->': for '<!--hi-->' nameStart is just after the second '-'
     * and nameEnd is 3 before the end, giving 'hi'.
     */
    private void handleComment() {
        flushText(0);
        this.onComment(this.getNameText());
        this.textMarkStart = this.textMarkEnd;
    }

    /**
     * The body between '<?' and '?>' is reported whole; the text after its first space is scanned
     * for name=value pairs. For '<?xml encoding="utf-8"?>' the name is 'xml encoding="utf-8"' and
     * the pair sets encoding to 'utf-8'.
     */
    private void handleProcessingInstruction() {
        flushText(0);
        String name;
        if (this.nameStart < this.nameEnd) {
            name = this.getRange(this.nameStart, this.nameEnd);
        } else {
            name = "";
        }

        int prefixIndex = name.indexOf(" ");
        if (prefixIndex > -1) {
            String matchResult = name.substring(prefixIndex + 1);
            PatternMatcher matcher = attrPattern.matcher(matchResult);
            if (matcher.find()) {
                do {
                    String attrName = matcher.group(1);
                    String val = matcher.group(3);
                    if (attrName.equalsIgnoreCase("encoding")) {
                        encoding = val;
                    }
                    if (eventMode)
                        this.onXmlDeclaration(attrName, val);
                    else
                        this.attributes.add(new Attribute(attrName, "", "", val));
                } while (matcher.findNext());

            }
        }
        // Outside event mode the pairs sit in attributes only during this callback.
        this.onProcessingInstruction(name);
        if(!eventMode)
            this.attributes.clear();
        this.textMarkStart = this.textMarkEnd;
        this.nameStart = this.position;
    }

    /**
     * Reports everything between '<!' and the closing '>', such as 'DOCTYPE html', with quoted
     * parts and any bracketed subset included.
     */
    private void handleDoctype() {
        this.flushText(0);
        String value = this.getNameText();
        this.onDoctype(value);
        this.textMarkStart = this.textMarkEnd;
    }

    /**
     * For '<![CDATA[x]]>' the keyword 'CDATA' is nameStart..nameEnd and 'x' is textStart..textEnd;
     * both go to onAttribute. Only a section named exactly CDATA adds to the node text.
     */
    private void handleCData() {
        String attName = this.getNameText();
        String attValue = this.textEnd > this.textStart ? this.getText() : "";
        this.onAttribute(attName.trim(), attValue);
        if (this.buildTree && attName.equals("CDATA") && this.currentNode != null) {
            this.currentNode.text = this.currentNode.text + attValue;
        }

        this.textMarkStart = this.textMarkEnd;
        // The next text starts after the section.
        this.nameStart = this.textStart = this.position;
    }

    /**
     * Start tags push a resolved entry. An end tag pops and reuses the top entry when its
     * qualified name matches, keeping the namespace resolved at the start; a mismatch resolves the
     * name again without popping, and endElement then reports the imbalance. An empty stack throws
     * 201.
     */
    private PathEntry pushElementName(String qname, boolean push) throws CryptoException2 {
        PathEntry index = null;
        if (push) {
            index = this.createQName(qname);
            this.elementNameStack.push(index);
        } else {
            try {
                index = this.elementNameStack.peek();
            } catch (Exception e) {
                throw new CryptoException2(201, "Unbalanced element tag: " + qname);
            }

            if (index.alias.equals(qname)) {
                this.elementNameStack.pop();
            } else {
                index = this.createQName(qname);
            }
        }

        return index;
    }

    /**
     * Splits at the first colon only when it is past index 0, so ':a' has no prefix. The prefix,
     * or "" for the default namespace, must resolve in the current scopes.
     */
    private PathEntry createQName(String path) throws CryptoException2 {
        String local = "";
        int k = path.indexOf(':');
        String uri;
        String prefix;
        if (k > 0) {
            local = path.substring(k + 1);
            prefix = path.substring(0, k);
        } else {
            prefix = "";
            local = path;
        }

        uri = this.resolveElementPrefix(prefix);
        return new PathEntry(prefix, local, uri, path);
    }

    /**
     * Throws 202 unless bad element prefixes are ignored; when ignored the error goes to onError
     * and the namespace is "".
     */
    private String resolveElementPrefix(String prefix) {
        Namespace ns = this.namespaces.find(prefix);
        if (ns == null) {
            if (!this.isIgnoreBadElementPrefixes()) {
                throw new CryptoException2(202, "Unknown element prefix (can't find namespace).");
            } else {
                this.onError(202, "Unknown element prefix (can't find namespace).");
                return "";
            }
        } else {
            return ns.getUri();
        }
    }

    /**
     * An unprefixed attribute gets no namespace; it does not take the default one. An unknown
     * prefix throws 203 unless ignored.
     */
    private String resolveAttributePrefix(String prefix) {
        if (prefix != null && prefix.length() != 0) {
            Namespace ns = this.namespaces.find(prefix);
            if (ns == null) {
                if (!this.isIgnoreBadAttributePrefixes()) {
                    throw new CryptoException2(203, "Unknown attribute prefix (can't find namespace).");
                } else {
                    this.onError(203, "Unknown attribute prefix (can't find namespace).");
                    return "";
                }
            } else {
                return ns.getUri();
            }
        } else {
            return "";
        }
    }

    private String stripPrefix(String uri) {
        int colon = uri.indexOf(':');
        return colon > 0 ? uri.substring(colon + 1) : uri;
    }

    /**
     * Drops consumed text from the buffer front and shifts every index down by the same amount;
     * indices before the cut become 0. Example: textMarkStart 10, position 15 and bufferOffset 0
     * give position 5 and bufferOffset 10.
     */
    private void compact() {
        // In text whose undelivered part starts before the mark, the cut stops at textStart so
        // that text survives; textMarkStart moves there so the shift below matches the cut.
        if (this.state == 0 && this.textStart < this.textMarkStart) {
            this.buffer.delete(0, this.textStart);
            this.textMarkStart = this.textStart;
            this.bufferOffset += this.textStart;
        } else if (this.textMarkStart > 0) {
            int count;
            // The cut is capped at the buffer length.
            if (this.textMarkStart < this.buffer.length()) {
                count = this.textMarkStart;
            } else {
                count = this.buffer.length();
            }

            this.buffer.delete(0, count);
            this.bufferOffset += count;
        }

        if (this.textMarkStart > 0) {
            int i = this.textMarkStart;
            this.nameStart = this.nameStart < i ? 0 : this.nameStart - i;
            this.nameEnd = this.nameEnd < i ? 0 : this.nameEnd - i;
            this.textStart = this.textStart < i ? 0 : this.textStart - i;
            this.textEnd = this.textEnd < i ? 0 : this.textEnd - i;
            this.textMarkEnd = this.textMarkEnd < i ? 0 : this.textMarkEnd - i;
            this.position = this.position < i ? 0 : this.position - i;
            this.elementOffset = this.elementOffset < i ? 0 : this.elementOffset - i;
            this.entityStart = this.entityStart < i ? 0 : this.entityStart - i;
            this.entityEnd = this.entityEnd < i ? 0 : this.entityEnd - i;
            this.textMarkStart = 0;
        }

    }

    private PathEntry parseAttributeName(String aname) throws CryptoException2 {
        int colon = aname.indexOf(':');
        String name = aname;
        String prefix;
        if (colon > 0) {
            prefix = aname.substring(0, colon);
            prefix.equals("xml");

            name = aname.substring(colon + 1);
        } else {
            prefix = "";
        }

        String ns = this.resolveAttributePrefix(prefix);
        return new PathEntry(prefix, name, ns, aname);
    }

    /**
     * Any exception recorded through BaseParser is raised once the chunk is scanned, when
     * checkPendingException is set.
     */
    private void scanTo(int end) throws CryptoException2 {
        this.scanUntil(end);
        if (this.checkPendingException) {
            this.throwPendingException();
        }

    }

    /**
     * Reads buffer up to terminatePosition one state at a time. An inner loop that reaches the end
     * returns with state and indices kept, so the next chunk resumes in the same place. States: 0
     * text, 2 after '<', 1 tag name, 3 inside a tag, 4 attribute name, 5 after a name, 6 after
     * '=', 7 unquoted value, 11 and 12 quoted values, 8 after '>', 13 and 29 end tag, 14 to 17
     * entities, 18 junk in an end tag, 19, 20, 30 and 31 comments, 21 processing instruction, 22,
     * 23 and 26 to 28 declarations, 24 and 25 sections.
     */
    private void scanUntil(int terminatePosition) throws CryptoException2 {
        scan:
        while (this.position != terminatePosition) {
            char ch = this.buffer.charAt(this.position);
            int i = this.position;
            int j;
            // ch is at i, and position now points past it.
            this.position = j = i + 1;
            int next;
            switch (this.state) {
                case 0:
                    // Text is handled by the loop after the switch.
                    break;
                case 2:
                    // ch is the character after '<', so i - 1 is the '<'.
                    this.elementOffset = i - 1;
                    // '<' followed by anything that cannot begin a name or markup is text:
                    // textStart moves back to include it and ch is rescanned.
                    if ((this.charTable[ch] & 2) == 0 && ch != '/' && ch != '?' && ch != '!') {
                        this.textStart = i - 1;
                        this.state = 0;
                        this.position = i;
                        if (this.strictMode && this.validateLessThanSign && this.buffer.charAt(i - 1) == '<') {
                            throw new CryptoException2(204, "Unescaped character < in the XML");
                        }
                        continue;
                    }
                    this.state = 1;
                    // the current character starts the tag name
                case 1:
                    // Consumes name characters; the first other character decides what kind of
                    // markup this is.
                    while (this.state == 1) {
                        if ((this.charTable[ch] & 4) != 0) {
                            next = this.position;
                            if (next == terminatePosition) {
                                return;
                            }

                            this.position = next + 1;
                            ch = this.buffer.charAt(next);
                            continue;
                        }

                        this.textMarkEnd = this.position;
                        if (ch == '!') {
                            this.nameStart = this.position;
                            this.flushText(0);
                            this.state = 22;
                        } else if (ch == '?') {
                            this.nameStart = this.position;
                            this.flushText(0);
                            this.state = 21;
                        } else if (ch == '/' && this.buffer.charAt(this.position - 2) == '<') {
                            this.state = 13;
                            this.nameStart = this.position;
                        } else if (this.inScript) {
                            --this.textStart;
                            this.state = 0;
                            --this.position;
                        } else {
                            // nameEnd excludes the character that ended the name.
                            this.nameEnd = this.position - 1;
                            this.startElementName();
                            if (ch == '>') {
                                this.textStart = this.position;
                                if (this.buffer.charAt(this.position - 2) == '/') {
                                    this.closeEmptyElement();
                                } else {
                                    this.startElement(false);
                                }

                                this.state = 8;
                            } else {
                                this.state = 3;
                            }
                        }
                    }
                    continue;
                case 3:
                    while (true) {
                        // '/' is skipped like whitespace; a '/' just before '>' makes the tag
                        // self-closing, as in '<br/>'.
                        if ((this.charTable[ch] & 1) == 0 && ch != '/') {
                            if (ch == '>') {
                                this.textMarkEnd = this.textStart = this.position;
                                if (this.buffer.charAt(this.position - 2) == '/') {
                                    this.closeEmptyElement();
                                } else {
                                    this.startElement(false);
                                }

                                this.state = 8;
                                continue scan;
                            }

                            // In strict mode an attribute name must start with a name-start
                            // character.
                            if (this.strictMode && (this.charTable[ch] & 2) == 0) {
                                throw new CryptoException2(204, "Invalid character " + ch + " used as the Attribute Name");
                            }

                            this.nameStart = this.position - 1;
                            this.state = 4;
                            continue scan;
                        }

                        next = this.position;
                        this.textStart = next;
                        if (next == terminatePosition) {
                            return;
                        }

                        this.position = next + 1;
                        ch = this.buffer.charAt(next);
                    }
                case 4:
                    // An attribute name ends at whitespace, '=', '>' or '/'; the last two end an
                    // attribute with no value.
                    while (this.state == 4) {
                        boolean whitespace = (this.charTable[ch] & 1) != 0;
                        boolean close = ch == '>';
                        boolean equals = ch == '=';
                        if (!whitespace && !close && !equals && ch != '/') {
                            if (this.strictMode && (this.charTable[ch] & 4) == 0) {
                                throw new CryptoException2(204, "Invalid character " + ch + " used as the Attribute Name");
                            }

                            next = this.position;
                            if (next == terminatePosition) {
                                return;
                            }

                            this.position = next + 1;
                            ch = this.buffer.charAt(next);
                            continue;
                        }

                        this.nameEnd = this.position - 1;
                        this.endAttributeName();
                        if (whitespace) {
                            this.state = 5;
                            this.nameStart = this.position;
                            continue;
                        }
                        if (equals) {
                            this.state = 6;
                            continue;
                        }

                        // endAttributeName set nameStart to position and nameEnd is position - 1,
                        // so the value is empty.
                        this.nameEnd = this.position - 1;
                        this.endAttribute();
                        if (close) {
                            this.textStart = this.position;
                            if (this.buffer.charAt(this.position - 2) == '/') {
                                this.closeEmptyElement();
                            } else {
                                this.startElement(false);
                            }

                            this.state = 8;
                            continue;
                        }
                        this.state = 5;
                    }
                    continue;
                case 5:
                    while ((this.charTable[ch] & 1) != 0) {
                        next = this.position;
                        if (next == terminatePosition) {
                            return;
                        }

                        this.position = next + 1;
                        ch = this.buffer.charAt(next);
                    }

                    // nameStart is the character just read, the start of a value or of the next
                    // name.
                    next = this.position;
                    this.nameStart = next - 1;
                    if (ch == '=') {
                        this.state = 6;
                    } else if (ch == '>') {
                        this.textMarkEnd = next;
                        this.nameEnd = next - 1;
                        this.endAttribute();
                        if (this.buffer.charAt(this.position - 2) == '/') {
                            this.closeEmptyElement();
                        } else {
                            this.startElement(false);
                        }

                        this.state = 8;
                    } else {
                        this.nameEnd = next - 1;
                        this.endAttribute();
                        this.nameStart = this.position - 1;
                        this.state = 4;
                    }
                    continue;
                case 6:
                    while ((this.charTable[ch] & 1) != 0) {
                        next = this.position;
                        if (next == terminatePosition) {
                            return;
                        }

                        this.position = next + 1;
                        ch = this.buffer.charAt(next);
                    }

                    // The value starts after the opening quote.
                    if (ch == '"') {
                        this.state = 12;
                        this.nameStart = this.position;
                    } else if (ch == '\'') {
                        this.state = 11;
                        this.nameStart = this.position;
                    } else if (ch == '>') {
                        // 'a=>' is an error in strict mode; otherwise the attribute gets an empty
                        // value.
                        if (this.strictMode) {
                            throw new CryptoException2(204, "Invalid XML markup.");
                        }

                        this.nameEnd = (this.textMarkEnd = this.position) - 1;
                        this.endAttribute();
                        if (this.buffer.charAt(this.position - 2) == '/') {
                            this.closeEmptyElement();
                        } else {
                            this.startElement(false);
                        }

                        this.state = 8;
                    } else if (ch == '&') {
                        this.state = 15;
                        this.entityStart = this.position;
                        this.inEntity = true;
                        this.textBuilder.setLength(0);
                    } else {
                        this.nameStart = this.position - 1;
                        this.state = 7;
                    }
                    continue;
                case 7:
                    while (this.state == 7) {
                        boolean close = ch == '>';
                        // Text before the '&' is held as nameStart..nameEnd and added to
                        // textBuilder once the entity ends.
                        if (ch == '&') {
                            if (!this.inEntity) {
                                this.inEntity = true;
                                this.textBuilder.setLength(0);
                            }
                            this.nameEnd = this.position - 1;
                            this.state = 15;
                            this.entityStart = this.position;
                            continue;
                        }

                        if ((this.charTable[ch] & 1) == 0 && !close) {
                            next = this.position;
                            if (next == terminatePosition) {
                                return;
                            }

                            this.position = next + 1;
                            ch = this.buffer.charAt(next);
                            continue;
                        }

                        // Whitespace or '>' ends the value. For 'a=b/>' the '/' is trimmed because
                        // nameEnd is position - 2.
                        next = this.position;
                        this.nameEnd = next - 1;
                        boolean selfClosing = this.buffer.charAt(next - 2) == '/';
                        if (close && selfClosing) {
                            this.nameEnd = this.position - 2;
                        }

                        this.textMarkEnd = this.position;
                        this.endAttribute();
                        if (close) {
                            this.textStart = this.position;
                            if (selfClosing) {
                                this.closeEmptyElement();
                            } else {
                                this.startElement(false);
                            }

                            this.state = 8;
                            continue;
                        }
                        this.state = 3;
                    }
                    continue;
                case 8:
                    // After '>', whitespace is skipped. It is delivered as a text node when a tag
                    // follows or preserveWhitespace is off; with preserveWhitespace and text
                    // following, it stays in front of that text.
                    while ((this.charTable[ch] & 1) != 0) {
                        next = this.position;
                        if (next == terminatePosition) {
                            return;
                        }

                        this.position = next + 1;
                        ch = this.buffer.charAt(next);
                    }

                    if (ch == '<' || !this.preserveWhitespace) {
                        next = this.position;
                        this.textMarkEnd = next - 1;
                        this.textEnd = next - 1;
                        this.nameStart = next - 1;
                        this.flushText(1);
                    }

                    // the current character is handled as text content
                    this.state = 0;
                    // break, not continue: ch is handled by the text loop below.
                    break;
                case 11:
                    while (this.state == 11) {
                        // The closing quote ends the value; reading goes back to the inside of the
                        // tag.
                        if (ch == '\'') {
                            this.nameEnd = this.position - 1;
                            this.endAttribute();
                            this.state = 3;
                            continue;
                        }

                        // An entity in the value: text read so far is held as nameStart..nameEnd
                        // and the builder starts if this is the first entity.
                        if (ch == '&' && !this.entityEventsDisabled) {
                            if (!this.inEntity) {
                                this.inEntity = true;
                                this.textBuilder.setLength(0);
                            }

                            next = this.position;
                            this.nameEnd = next - 1;
                            this.entityStart = next;
                            this.state = 16;
                            continue;
                        }

                        next = this.position;
                        if (next == terminatePosition) {
                            return;
                        }

                        this.position = next + 1;
                        ch = this.buffer.charAt(next);
                    }
                    continue;
                case 12:
                    while (this.state == 12) {
                        if (ch == '"') {
                            this.nameEnd = this.position - 1;
                            this.endAttribute();
                            this.state = 3;
                            continue;
                        }

                        if (ch == '&' && !this.entityEventsDisabled) {
                            if (!this.inEntity) {
                                this.inEntity = true;
                                this.textBuilder.setLength(0);
                            }

                            next = this.position;
                            this.nameEnd = next - 1;
                            this.entityStart = next;
                            this.state = 17;
                            continue;
                        }

                        next = this.position;
                        if (next == terminatePosition) {
                            return;
                        }

                        this.position = next + 1;
                        ch = this.buffer.charAt(next);
                    }
                    continue;
                case 13:
                    // '</' not followed by a name start is text.
                    if (this.buffer.charAt(i - 1) == '/' && (this.charTable[ch] & 2) == 0) {
                        --this.textStart;
                        this.state = 0;
                        --this.position;
                        continue;
                    }

                    while ((this.charTable[ch] & 4) != 0) {
                        next = this.position;
                        if (next == terminatePosition) {
                            return;
                        }

                        this.position = next + 1;
                        ch = this.buffer.charAt(next);
                    }

                    this.state = 29;
                    this.nameEnd = this.position - 1;
                    // the end tag name is complete
                case 29:
                    // Whitespace after the end-tag name is skipped; the first other character ends
                    // the element, and anything but '>' leads to state 18.
                    if ((this.charTable[ch] & 1) == 0) {
                        this.textMarkEnd = this.position;
                        this.endElement(false);
                        if (ch == '>') {
                            this.state = 8;
                        } else {
                            this.state = 18;
                        }
                    }
                    continue;
                case 14:
                    // For 'a&lt;b' the '&' is at 1, entityStart is 2 and ';' is at 4, so the name
                    // is 'lt'. Text before the '&' is flushed first, then the entity result is
                    // delivered as text.
                    while (this.state == 14) {
                        if ((this.charTable[ch] & 4) == 0 && ch != '#') {
                            this.entityEnd = (this.textMarkEnd = this.position) - 1;
                            this.flushText(0);
                            String entity = this.readEntity(ch);
                            this.textEnd = this.position;
                            this.emitText(entity);
                            this.state = 0;
                            // A terminator other than ';' belongs to the following text, so it is
                            // rescanned.
                            if (ch != ';') {
                                --this.textStart;
                                --this.position;
                            }
                            break;
                        }

                        next = this.position;
                        if (next == terminatePosition) {
                            return;
                        }

                        this.position = next + 1;
                        ch = this.buffer.charAt(next);
                    }
                    continue;
                case 15:
                    while (this.state == 15) {
                        // Entity in an unquoted value; reading returns to state 7, after the ';'
                        // or rescanning any other terminator.
                        if ((this.charTable[ch] & 4) == 0 && ch != '#') {
                            this.entityEnd = (this.textMarkEnd = this.position) - 1;
                            String entity = this.readEntity(ch);
                            if (this.nameEnd > this.nameStart) {
                                this.textBuilder.append(this.getRange(this.nameStart, this.nameEnd));
                            }

                            this.textBuilder.append(entity);
                            this.state = 7;
                            if (ch == ';') {
                                this.nameStart = this.position;
                                continue;
                            }

                            --this.position;
                            break;
                        }

                        next = this.position;
                        if (next == terminatePosition) {
                            return;
                        }

                        this.position = next + 1;
                        ch = this.buffer.charAt(next);
                    }
                    continue;
                case 16:
                    // Same as state 17, for single-quoted values; reading returns to state 11.
                    while (this.state == 16) {
                        if ((this.charTable[ch] & 4) == 0 && ch != '#') {
                            this.entityEnd = (this.textMarkEnd = this.position) - 1;
                            String entity = this.readEntity(ch);
                            // Quoted values are built piecewise in textBuilder. For example,
                            // "a&amp;b" becomes "a", then "&" (or "&amp;" when not decoding), and
                            // getAttributeValue appends the tail "b". nameStart and nameEnd
                            // collapse so the same text is never appended twice.
                            this.textBuilder.append(this.getRange(this.nameStart, this.nameEnd));
                            this.textBuilder.append(entity);
                            this.nameStart = this.nameEnd = this.entityEnd;
                            this.state = 11;
                            if (ch == ';') {
                                this.nameStart = this.position;
                                continue;
                            }

                            --this.position;
                            break;
                        }

                        next = this.position;
                        if (next == terminatePosition) {
                            return;
                        }

                        this.position = next + 1;
                        ch = this.buffer.charAt(next);
                    }
                    continue;
                case 17:
                    // Entity in a double-quoted value; on ';' reading resumes after it, and any
                    // other terminator is rescanned as part of the value.
                    while (this.state == 17) {
                        if ((this.charTable[ch] & 4) == 0 && ch != '#') {
                            this.entityEnd = (this.textMarkEnd = this.position) - 1;
                            String entity = this.readEntity(ch);
                            this.textBuilder.append(this.getRange(this.nameStart, this.nameEnd));
                            this.textBuilder.append(entity);
                            this.nameStart = this.nameEnd = this.entityEnd;
                            this.state = 12;
                            if (ch == ';') {
                                this.nameStart = this.position;
                                continue;
                            }

                            --this.position;
                            break;
                        }

                        next = this.position;
                        if (next == terminatePosition) {
                            return;
                        }

                        this.position = next + 1;
                        ch = this.buffer.charAt(next);
                    }
                    continue;
                case 18:
                    // Outside strict mode, junk is skipped up to '>' and reading returns to text.
                    if (this.strictMode) {
                        throw new CryptoException2(204, "Invalid XML markup.");
                    }

                    if (ch == '>') {
                        this.state = 0;
                    }
                    continue;
                case 19:
                    // '<!--' starts a comment whose body begins after the second '-'; '<!-'
                    // followed by anything else is read as a declaration.
                    if (ch == '-') {
                        this.nameStart = j;
                        this.state = 20;
                    } else {
                        this.state = 23;
                    }
                    continue;
                case 20:
                    // Comment body; a '-' may begin the closing '--'.
                    while (this.state == 20) {
                        if (ch == '-') {
                            this.state = 30;
                            break;
                        }

                        next = this.position;
                        if (next == terminatePosition) {
                            return;
                        }

                        this.position = next + 1;
                        ch = this.buffer.charAt(next);
                    }
                    continue;
                case 21:
                    while (this.state == 21) {
                        // Ends only at '?>', so a lone '>' stays in the body.
                        if (ch == '>' && this.buffer.charAt(this.position - 2) == '?') {
                            this.nameEnd = (this.textMarkEnd = this.position) - 2;
                            this.handleProcessingInstruction();
                            this.state = 8;
                            break;
                        }

                        next = this.position;
                        if (next == terminatePosition) {
                            return;
                        }

                        this.position = next + 1;
                        ch = this.buffer.charAt(next);
                    }
                    continue;
                case 22:
                    // After '<!': '-' may start a comment, '[' a section such as CDATA, '>' ends
                    // an empty '<!>', anything else a declaration such as DOCTYPE.
                    if (ch == '-') {
                        this.state = 19;
                    } else if (ch == '>') {
                        this.textStart = j;
                        this.state = 8;
                    } else if (ch == '[') {
                        this.nameStart = j;
                        this.state = 25;
                    } else {
                        this.state = 23;
                    }
                    continue;
                case 23:
                    while (this.state == 23) {
                        // Quoted strings and a bracketed subset are skipped whole, so a '>' inside
                        // them does not end the declaration.
                        if (ch == '"') {
                            this.state = 27;
                            break;
                        }

                        if (ch == '\'') {
                            this.state = 26;
                            break;
                        }

                        if (ch == '>') {
                            this.nameEnd = (this.textMarkEnd = this.position) - 1;
                            this.handleDoctype();
                            this.state = 8;
                            break;
                        }

                        if (ch == '[') {
                            this.state = 28;
                            break;
                        }

                        next = this.position;
                        if (next == terminatePosition) {
                            return;
                        }

                        this.position = next + 1;
                        ch = this.buffer.charAt(next);
                    }
                    continue;
                case 24:
                    while (this.state == 24) {
                        // Section content ends at ']]>'; textEnd excludes those three characters.
                        if (ch == '>' && this.buffer.charAt(this.position - 2) == ']' && this.buffer.charAt(this.position - 3) == ']') {
                            this.textEnd = (this.textMarkEnd = this.position) - 3;
                            this.handleCData();
                            this.state = 0;
                            break;
                        }

                        next = this.position;
                        if (next == terminatePosition) {
                            return;
                        }

                        this.position = next + 1;
                        ch = this.buffer.charAt(next);
                    }
                    continue;
                case 25:
                    while (this.state == 25) {
                        // Reads the section keyword up to its second '['; '<![x]>' without one
                        // ends at ']>'.
                        if (ch == '[') {
                            this.nameEnd = (this.textStart = this.position) - 1;
                            this.state = 24;
                            break;
                        }

                        if (ch == '>' && this.buffer.charAt(this.position - 2) == ']') {
                            this.nameEnd = (this.textMarkEnd = this.position) - 2;
                            this.handleCData();
                            this.state = 0;
                            break;
                        }

                        next = this.position;
                        if (next == terminatePosition) {
                            return;
                        }

                        this.position = next + 1;
                        ch = this.buffer.charAt(next);
                    }
                    continue;
                case 26:
                    while (this.state == 26) {
                        if (ch == '\'') {
                            this.state = 23;
                            break;
                        }

                        next = this.position;
                        if (next == terminatePosition) {
                            return;
                        }

                        this.position = next + 1;
                        ch = this.buffer.charAt(next);
                    }
                    continue;
                case 27:
                    while (this.state == 27) {
                        if (ch == '"') {
                            this.state = 23;
                            break;
                        }

                        next = this.position;
                        if (next == terminatePosition) {
                            return;
                        }

                        this.position = next + 1;
                        ch = this.buffer.charAt(next);
                    }
                    continue;
                case 28:
                    while (this.state == 28) {
                        if (ch == ']') {
                            this.state = 23;
                            break;
                        }

                        next = this.position;
                        if (next == terminatePosition) {
                            return;
                        }

                        this.position = next + 1;
                        ch = this.buffer.charAt(next);
                    }
                    continue;
                case 30:
                    // A single '-' is part of the body; a second one must end the comment.
                    if (ch == '-') {
                        this.state = 31;
                        continue;
                    }

                    this.state = 20;
                    continue;
                case 31:
                    // With HTML comments, a further '-' returns to state 19, and whitespace after
                    // '--' delivers the comment while waiting; without them only '>' may follow,
                    // even outside strict mode.
                    if (this.htmlComments) {
                        if (ch == '-') {
                            this.state = 19;
                            continue;
                        }

                        if (Character.isWhitespace(ch)) {
                            if (this.buffer.charAt(this.position - 3) == '-' && this.buffer.charAt(this.position - 2) == '-') {
                                this.nameEnd = (this.textMarkEnd = this.position) - 3;
                                this.handleComment();
                            }
                            continue;
                        }
                    }

                    if (ch != '>') {
                        throw new CryptoException2(204, "Invalid XML: extra characters in comment declaration.");
                    }

                    // nameEnd excludes the closing '-->'.
                    this.nameEnd = (this.textMarkEnd = this.position) - 3;
                    this.handleComment();
                    this.textStart = this.position;
                    this.state = 8;
                    continue;
                default:
                    continue;
            }

            // text content
            while (this.state == 0) {
                if (ch == '<') {
                    next = this.position;
                    this.textMarkEnd = next - 1;
                    this.textEnd = next - 1;
                    this.nameStart = next;
                    // Pending text is split: content as text, trailing whitespace as a text node.
                    this.flushText(2);
                    this.state = 2;
                    // A new Vector rather than clear(), because the previous tag's list may be
                    // held by its ElementNode.
                    if (!eventMode)
                        this.attributes = new Vector();
                    continue;
                }

                if (ch == '&' && !this.entityEventsDisabled) {
                    next = this.position;
                    this.textEnd = next - 1;
                    this.entityStart = next;
                    this.state = 14;
                    continue;
                }

                // textEnd includes the newline, so the text up to its last non-whitespace
                // character goes out now.
                if (ch == '\n' && this.newlineBreaks) {
                    this.textEnd = this.textMarkEnd = this.position;
                    this.flushText(3);
                }

                next = this.position;
                if (next == terminatePosition) {
                    return;
                }

                this.position = next + 1;
                ch = this.buffer.charAt(next);
            }
        }

    }

    /**
     * Copies the shared table once; later calls find a private table and do nothing.
     */
    private void ensureWritableTable() {
        if (this.charTable == charTypes) {
            this.charTable = new byte[charTypes.length];
            System.arraycopy(charTypes, 0, this.charTable, 0, charTypes.length);
        }

    }

    /**
     * The onX methods forward to the handler when there is one; they are public, so a subclass can
     * also take events by overriding them.
     */
    public void onText(String text) {
        if (this.handler != null) {
            this.handler.onText(text);
        }

    }

    public void onNamespaceDeclaration(String prefix, String reference) {
        if (this.handler != null) {
            this.handler.onNamespaceDeclaration(prefix, reference);
        }

    }

    public void onNamespaceEnd(String uri) {
        if (this.handler != null) {
            this.handler.onNamespaceEnd(uri);
        }

    }

    public void onTextNode(String text) {
        if (this.handler != null) {
            this.handler.onTextNode(text);
        }

    }

    /**
     * The handler gets a one-element array it may overwrite, and the array's content then replaces
     * buf. Without a handler buf is kept as it is.
     */
    public void onEntity(String entityName, StringBuffer buf) {
        if (this.handler != null) {
            String[] out = new String[]{buf.toString()};
            this.handler.onEntity(entityName, out);
            buf.setLength(0);
            buf.append(out[0]);
        }

    }

    /**
     * selfClosed is the append flag, true for both events of a self-closing tag.
     */
    public void onStartTag(String directory, String elementName, String qname, boolean selfClosed) {
        if (this.handler != null) {
            this.handler.onStartTag(directory, elementName, qname, selfClosed);
        }

    }

    public void onEndTag(String ns, String elm, String qname, boolean selfClosed) {
        if (this.handler != null) {
            this.handler.onEndTag(ns, elm, qname, selfClosed);
        }

    }

    /**
     * Receives name/value pairs in event mode; it does nothing in this class and is not forwarded
     * to the handler.
     */
    public void onXmlDeclaration(String name, String value) {
    }

    public void onProcessingInstruction(String instruction) {
        if (this.handler != null) {
            this.handler.onProcessingInstruction(instruction);
        }

    }

    public void onComment(String comment) {
        if (this.handler != null) {
            this.handler.onComment(comment);
        }

    }

    /**
     * Called for sections such as CDATA, not for tag attributes.
     */
    public void onAttribute(String attName, String attValue) {
        if (this.handler != null) {
            this.handler.onAttribute(attName, attValue);
        }

    }

    public void onDoctype(String doctype) {
        if (this.handler != null) {
            this.handler.onDoctype(doctype);
        }

    }

    @Override
    public void onError(int errorCode, String message) {
        if (this.handler != null) {
            this.handler.onError(errorCode, message);
        }

    }
}
