/*
 * Stands in for "uniappx" (libuniappx.so), the native layout library that
 * io.dcloud.uniapp.dom.flexbox.FlexNode and FlexNodeStyle call over JNI; the real one can't be had.
 * It implements each of their external functions: nodes (create, free, reset, children), the
 * dirty and new-layout flags, the measure callback into FlexNode.measureFunc, and a plain flexbox
 * layout of the styles set: flex-direction (row, column and their reverses), width, height,
 * min/max in px and percent, box-sizing, flex-grow/shrink/basis, padding, border and margin,
 * justify-content, align-items/align-self, display none, relative and absolute position (fixed is
 * placed like absolute, in the parent), flex-wrap (wrap and wrap-reverse, the lines spread by
 * align-content), rpx (750rpx is the width of the tree's root, the body, as wide as the window), the
 * grid layout of FlexNode.setGridLayout (a waterflow's columns) and the measure of a node with a
 * measure function, nested children and all. The results go back through
 * FlexNode.transferDimension/Padding/Margin/Border.
 * Not done here: baseline, right-to-left, auto margins, calc()/env() values (they count as auto).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* The style keys, in the order of FlexNodeStyle.NATIVE_KEYS; edges go left, top, right, bottom. */
enum {
    K_DIRECTION, K_FLEX_DIRECTION, K_JUSTIFY, K_ALIGN_ITEMS, K_ALIGN_SELF, K_ALIGN_CONTENT,
    K_POSITION_TYPE, K_WRAP, K_OVERFLOW, K_BOX_SIZING, K_DISPLAY, K_GROW, K_SHRINK, K_BASIS,
    K_WIDTH, K_HEIGHT, K_MIN_WIDTH, K_MIN_HEIGHT, K_MAX_WIDTH, K_MAX_HEIGHT,
    K_MARGIN, K_PADDING = K_MARGIN + 4, K_BORDER = K_PADDING + 4, K_POSITION = K_BORDER + 4,
    K_BORDER_STYLE = K_POSITION + 4, K_COUNT = K_BORDER_STYLE + 4
};
/* Ordinals of the Kotlin enums: FlexValue.Unit, FlexCSSDirection, FlexJustify, FlexAlign,
 * FlexWrap, FlexPositionType, CSSBoxSizing, FlexNodeStyle.Display, FlexMeasureMode. */
enum { U_UNDEFINED, U_POINT, U_RPXPOINT, U_PERCENT, U_AUTO, U_FUNCTION };
enum { ROW, ROW_REVERSE, COLUMN, COLUMN_REVERSE };
enum { J_START, J_CENTER, J_END, J_BETWEEN, J_AROUND, J_EVENLY };
enum { A_AUTO, A_START, A_CENTER, A_END, A_STRETCH, A_BASELINE, A_BETWEEN, A_AROUND };
enum { NOWRAP, WRAP, WRAP_REVERSE };
enum { P_RELATIVE, P_ABSOLUTE, P_FIXED };
enum { BORDER_BOX, CONTENT_BOX };
enum { DISPLAY_FLEX, DISPLAY_NONE };
enum { M_UNDEFINED, M_EXACTLY, M_AT_MOST };
enum { LEFT, TOP, RIGHT, BOTTOM };

static const int LEAD[2] = {LEFT, TOP}, TRAIL[2] = {RIGHT, BOTTOM};
static const int DIM[2] = {K_WIDTH, K_HEIGHT}, MIN[2] = {K_MIN_WIDTH, K_MIN_HEIGHT}, MAX[2] = {K_MAX_WIDTH, K_MAX_HEIGHT};

typedef struct { float value; int unit; } Value;

typedef struct Node {
    jweak obj;
    struct Node *parent, **children;
    int count, cap;
    Value style[K_COUNT];
    int type, dirty, hasNewLayout, hasMeasure, measureRule, ignorePaddingBorder, gridItem, display;
    float grid[7], env[8];
    /* results: position in the parent, border-box size, resolved edges, content size */
    float pos[2], dim[2], margin[4], padding[4], border[4], content[2];
    float basis, mainSize, last[4];
} Node;

typedef struct { JNIEnv *env; jmethodID measure, dimension, padding, margin, border; } Ctx;

static Node *N(jlong p) { return (Node *) (intptr_t) p; }
static int defined(float f) { return !isnan(f); }
static int en(const Node *n, int key) { return (int) n->style[key].value; }

/* px per rpx: 750rpx is the window's width, the width that the page gives its root node (the body) */
static float rpx = 1;

static float resolve(Value v, float base) {
    if (v.unit == U_POINT) return v.value;
    if (v.unit == U_RPXPOINT) return v.value * rpx;
    if (v.unit == U_PERCENT) return base * v.value / 100.f;
    return NAN;
}

static void reset(Node *n) {
    for (int k = 0; k < K_COUNT; k++) n->style[k] = (Value) {0, U_POINT};
    Value autoValue = {NAN, U_AUTO};
    for (int ax = 0; ax < 2; ax++) n->style[DIM[ax]] = n->style[MIN[ax]] = n->style[MAX[ax]] = autoValue;
    for (int e = 0; e < 4; e++) n->style[K_POSITION + e] = autoValue;
    n->style[K_BASIS] = autoValue;
    n->style[K_DIRECTION].value = 1; /* LTR */
    n->style[K_FLEX_DIRECTION].value = COLUMN;
    n->style[K_ALIGN_ITEMS].value = n->style[K_ALIGN_CONTENT].value = A_STRETCH;
    n->hasMeasure = n->measureRule = n->ignorePaddingBorder = n->gridItem = n->display = 0;
    memset(n->grid, 0, sizeof n->grid);
    memset(n->pos, 0, (char *) &n->basis - (char *) n->pos);
    for (int i = 0; i < 4; i++) n->last[i] = NAN;
    n->dirty = n->hasNewLayout = 1;
}

/* ---- layout ---- */

static float pb(const Node *n, int ax) {
    return n->padding[LEAD[ax]] + n->padding[TRAIL[ax]] + n->border[LEAD[ax]] + n->border[TRAIL[ax]];
}
static float marg(const Node *n, int ax) { return n->margin[LEAD[ax]] + n->margin[TRAIL[ax]]; }

/* Margin, padding and border resolve their percentages against the containing block's width; a border
 * whose style is none (CssBorderStyle ordinal 0, the default) has no width. */
static void resolveEdges(Node *n, float ownerWidth) {
    for (int e = 0; e < 4; e++) {
        float m = resolve(n->style[K_MARGIN + e], ownerWidth);
        float p = resolve(n->style[K_PADDING + e], ownerWidth);
        float b = resolve(n->style[K_BORDER + e], ownerWidth);
        n->margin[e] = defined(m) ? m : 0;
        n->padding[e] = p > 0 ? p : 0;
        n->border[e] = b > 0 && en(n, K_BORDER_STYLE + e) ? b : 0;
    }
}

/* A size given in the style as a border-box size (content-box adds padding and border). */
static float box(const Node *n, int ax, float v) {
    return defined(v) && en(n, K_BOX_SIZING) == CONTENT_BOX ? v + pb(n, ax) : v;
}

/* v within min/max, and never below padding plus border; NaN stays NaN. */
static float bound(const Node *n, int ax, float v, float owner) {
    float mx = box(n, ax, resolve(n->style[MAX[ax]], owner)), mn = box(n, ax, resolve(n->style[MIN[ax]], owner));
    if (!defined(v)) return v;
    if (defined(mx) && v > mx) v = mx;
    if (defined(mn) && v < mn) v = mn;
    return v < pb(n, ax) ? pb(n, ax) : v;
}

static float styled(const Node *n, int ax, float owner) {
    return bound(n, ax, box(n, ax, resolve(n->style[DIM[ax]], owner)), owner);
}

static int alignOf(const Node *n, const Node *child) {
    int a = en(child, K_ALIGN_SELF);
    return a == A_AUTO ? en(n, K_ALIGN_ITEMS) : a;
}

/* in the flow: shown, and neither absolute nor fixed */
static int inFlow(const Node *k) {
    int type = en(k, K_POSITION_TYPE);
    return en(k, K_DISPLAY) != DISPLAY_NONE && type != P_ABSOLUTE && type != P_FIXED;
}

static void hide(Node *n) {
    memset(n->pos, 0, (char *) &n->basis - (char *) n->pos);
    n->display = DISPLAY_NONE;
    for (int i = 0; i < n->count; i++) hide(n->children[i]);
}

static void layout(Ctx *c, Node *n, float w, float h, float availW, float availH, float ownerW, float ownerH);

/* A node with a measure function: the callback gives its content size, nested children's included
 * (a text measures the spans inside it). */
static void measureNode(Ctx *c, Node *n, float size[2], const float avail[2], const float owner[2]) {
    int replace = n->measureRule == 1;
    if ((defined(size[0]) && defined(size[1]) && !replace) || (*c->env)->ExceptionCheck(c->env)) return;
    float in[2];
    int mode[2];
    for (int ax = 0; ax < 2; ax++) {
        mode[ax] = defined(size[ax]) ? M_EXACTLY : defined(avail[ax]) ? M_AT_MOST : M_UNDEFINED;
        in[ax] = mode[ax] == M_UNDEFINED ? NAN : fmaxf(0, (defined(size[ax]) ? size[ax] : avail[ax]) - pb(n, ax));
    }
    jobject obj = (*c->env)->NewLocalRef(c->env, n->obj);
    if (obj == NULL) return;
    jlong r = (*c->env)->CallLongMethod(c->env, obj, c->measure, in[0], mode[0], in[1], mode[1]);
    (*c->env)->DeleteLocalRef(c->env, obj);
    /* FlexOutput.make: the width in the high 32 bits, the height in the low ones */
    float measured[2] = {(float) (jint) (r >> 32) + pb(n, 0), (float) (jint) (r & 0xffffffff) + pb(n, 1)};
    for (int ax = 0; ax < 2; ax++)
        if (replace || !defined(size[ax])) size[ax] = bound(n, ax, measured[ax], owner[ax]);
}

/* The cross size a child takes from its style, or from stretching over the definite line of a
 * container that does not wrap (a wrapping one stretches to each line once the lines are known). */
static float crossSize(const Node *n, const Node *k, int cross, const float inner[2]) {
    float s = styled(k, cross, inner[cross]);
    if (!defined(s) && alignOf(n, k) == A_STRETCH && defined(inner[cross]) && en(n, K_WRAP) == NOWRAP)
        s = bound(k, cross, inner[cross] - marg(k, cross), inner[cross]);
    return s;
}

static void layoutChild(Ctx *c, Node *k, const float size[2], const float innerAvail[2], const float inner[2]) {
    layout(c, k, size[0], size[1], innerAvail[0] - marg(k, 0), innerAvail[1] - marg(k, 1), inner[0], inner[1]);
}

static void layoutAbsolute(Ctx *c, Node *n, Node *k) {
    float cb[2] = {n->dim[0] - n->border[LEFT] - n->border[RIGHT], n->dim[1] - n->border[TOP] - n->border[BOTTOM]};
    float size[2], lo[2], hi[2];
    resolveEdges(k, cb[0]);
    for (int ax = 0; ax < 2; ax++) {
        lo[ax] = resolve(k->style[K_POSITION + LEAD[ax]], cb[ax]);
        hi[ax] = resolve(k->style[K_POSITION + TRAIL[ax]], cb[ax]);
        size[ax] = styled(k, ax, cb[ax]);
        if (!defined(size[ax]) && defined(lo[ax]) && defined(hi[ax]))
            size[ax] = bound(k, ax, cb[ax] - lo[ax] - hi[ax] - marg(k, ax), cb[ax]);
    }
    layoutChild(c, k, size, cb, cb);
    for (int ax = 0; ax < 2; ax++) {
        if (defined(lo[ax])) k->pos[ax] = n->border[LEAD[ax]] + lo[ax] + k->margin[LEAD[ax]];
        else if (defined(hi[ax])) k->pos[ax] = n->dim[ax] - n->border[TRAIL[ax]] - hi[ax] - k->dim[ax] - k->margin[TRAIL[ax]];
        else k->pos[ax] = n->border[LEAD[ax]] + n->padding[LEAD[ax]] + k->margin[LEAD[ax]];
    }
}

/* An undefined inner size on axis ax from the content's extent, within the node's min/max: content
 * that breaks into lines (a wrapping main axis, the grid) stays within the available room, other
 * content keeps its extent beyond it (a child taller than its scroll-view scrolls there). */
static float fromContent(const Node *n, int ax, float extent, int lines, const float innerAvail[2], const float owner[2]) {
    float v = lines && defined(innerAvail[ax]) && extent > innerAvail[ax] ? innerAvail[ax] : extent;
    return bound(n, ax, v + pb(n, ax), owner[ax]) - pb(n, ax);
}

/*
 * The grid that FlexNode.setGridLayout asks for (a waterflow): grid[0..3] is its padding (top, right,
 * bottom, left), grid[4] the column count, grid[5] and grid[6] the gaps along and across the main axis.
 * Each grid item takes a column's width and goes to the shortest column, the first row below the
 * padding and the others a main-axis gap below the item before; any other child in the flow (a
 * footer) spans the columns below the longest one.
 */
static void layoutGrid(Ctx *c, Node *n, int count, int main, int cross, float inner[2], const float innerAvail[2], const float owner[2]) {
    int columns = (int) n->grid[4], placed = 0;
    float pad[4] = {n->grid[3], n->grid[0], n->grid[1], n->grid[2]}; /* left, top, right, bottom */
    float across = defined(inner[cross]) ? inner[cross] : innerAvail[cross];
    float room = across - pad[LEAD[cross]] - pad[TRAIL[cross]];
    float column = (room - (columns - 1) * n->grid[6]) / columns, longest = 0;
    float *end = calloc(columns, sizeof(float));
    if (end == NULL) return;
    for (int i = 0; i < count; i++) {
        Node *k = n->children[i];
        if (en(k, K_DISPLAY) == DISPLAY_NONE) hide(k);
        if (!inFlow(k)) continue;
        resolveEdges(k, inner[0]);
        int at = 0;
        for (int col = 1; col < columns; col++) if (end[col] < end[at]) at = col;
        float s[2], start = k->gridItem ? end[at] : longest;
        s[main] = styled(k, main, inner[main]);
        s[cross] = bound(k, cross, (k->gridItem ? column : room) - marg(k, cross), inner[cross]);
        layoutChild(c, k, s, innerAvail, inner);
        start += placed < columns && (k->gridItem || placed == 0) ? pad[LEAD[main]] : n->grid[5];
        k->pos[main] = n->padding[LEAD[main]] + n->border[LEAD[main]] + start + k->margin[LEAD[main]];
        k->pos[cross] = n->padding[LEAD[cross]] + n->border[LEAD[cross]] + pad[LEAD[cross]] + k->margin[LEAD[cross]]
            + (k->gridItem ? at * (column + n->grid[6]) : 0);
        float stop = start + k->dim[main] + marg(k, main);
        if (k->gridItem) end[at] = stop;
        else for (int col = 0; col < columns; col++) end[col] = stop;
        longest = fmaxf(longest, stop);
        placed++;
    }
    free(end);
    if (!defined(inner[main])) inner[main] = fromContent(n, main, longest + pad[TRAIL[main]], 1, innerAvail, owner);
    if (!defined(inner[cross])) inner[cross] = fromContent(n, cross, defined(across) ? across : 0, 1, innerAvail, owner);
}

/* A line of a flex container: its children [first, end), how many are in the flow, and its cross
 * size and offset. */
typedef struct { int first, end, items; float used, cross, offset; } Line;

/*
 * Lays n out at the border-box size w x h; a NaN side comes from the style, else from the content
 * within availW x availH. Percentages of n resolve against ownerW x ownerH.
 */
static void layout(Ctx *c, Node *n, float w, float h, float availW, float availH, float ownerW, float ownerH) {
    float owner[2] = {ownerW, ownerH}, avail[2] = {availW, availH};
    float size[2] = {defined(w) ? w : NAN, defined(h) ? h : NAN};
    resolveEdges(n, ownerW);
    n->display = DISPLAY_FLEX;
    for (int ax = 0; ax < 2; ax++) if (!defined(size[ax])) size[ax] = styled(n, ax, owner[ax]);
    if (n->hasMeasure) measureNode(c, n, size, avail, owner);
    /* the children of a measured node are in its measure */
    int count = n->hasMeasure ? 0 : n->count;

    int dir = en(n, K_FLEX_DIRECTION), main = dir == ROW || dir == ROW_REVERSE ? 0 : 1, cross = 1 - main;
    int reverse = dir == ROW_REVERSE || dir == COLUMN_REVERSE, wrap = en(n, K_WRAP);
    float inner[2], innerAvail[2];
    for (int ax = 0; ax < 2; ax++) {
        inner[ax] = defined(size[ax]) ? fmaxf(0, size[ax] - pb(n, ax)) : NAN;
        innerAvail[ax] = defined(inner[ax]) ? inner[ax] : defined(avail[ax]) ? fmaxf(0, avail[ax] - pb(n, ax)) : NAN;
    }
    float origin[2] = {n->padding[LEFT] + n->border[LEFT], n->padding[TOP] + n->border[TOP]};

    if (n->grid[4] >= 1) {
        layoutGrid(c, n, count, main, cross, inner, innerAvail, owner);
        for (int ax = 0; ax < 2; ax++) n->dim[ax] = defined(size[ax]) ? size[ax] : inner[ax] + pb(n, ax);
    } else {
        /* flex basis of each child in the flow */
        float sum = 0;
        for (int i = 0; i < count; i++) {
            Node *k = n->children[i];
            if (en(k, K_DISPLAY) == DISPLAY_NONE) hide(k);
            if (!inFlow(k)) continue;
            resolveEdges(k, inner[0]);
            /* the measure function replaces the style size under the rule REPLACE */
            int replaced = k->hasMeasure && k->measureRule == 1;
            float b = replaced ? NAN : box(k, main, resolve(k->style[K_BASIS], inner[main]));
            if (!defined(b) && !replaced) b = styled(k, main, inner[main]);
            if (!defined(b)) {
                float s[2];
                s[main] = NAN;
                s[cross] = crossSize(n, k, cross, inner);
                layoutChild(c, k, s, innerAvail, inner);
                b = k->dim[main];
            }
            k->basis = bound(k, main, b, inner[main]);
            sum += k->basis + marg(k, main);
        }
        if (!defined(inner[main])) inner[main] = fromContent(n, main, sum, wrap != NOWRAP, innerAvail, owner);

        /* the lines: a wrapping container starts a new one where the next child would overflow it */
        Line *lines = calloc(count + 1, sizeof(Line));
        if (lines == NULL) return;
        int lineCount = 1;
        float lineMain = 0;
        lines[0].end = count;
        for (int i = 0; i < count; i++) {
            Node *k = n->children[i];
            if (!inFlow(k)) continue;
            float hyp = k->basis + marg(k, main);
            Line *l = &lines[lineCount - 1];
            if (wrap != NOWRAP && l->items > 0 && lineMain + hyp > inner[main] + 0.001f) {
                l->end = i;
                l = &lines[lineCount++];
                *l = (Line) {i, count, 0, 0, 0, 0};
                lineMain = 0;
            }
            lineMain += hyp;
            l->items++;
        }

        /* in each line, grow into the free space, or shrink by flex-shrink times the basis */
        float crossSum = 0;
        for (int li = 0; li < lineCount; li++) {
            Line *l = &lines[li];
            float lineSum = 0, grow = 0, shrink = 0;
            for (int i = l->first; i < l->end; i++) {
                Node *k = n->children[i];
                if (!inFlow(k)) continue;
                lineSum += k->basis + marg(k, main);
                grow += k->style[K_GROW].value;
                shrink += k->style[K_SHRINK].value * k->basis;
            }
            float free = inner[main] - lineSum;
            for (int i = l->first; i < l->end; i++) {
                Node *k = n->children[i];
                if (!inFlow(k)) continue;
                float m = k->basis;
                if (free > 0 && grow > 0) m += free * k->style[K_GROW].value / grow;
                else if (free < 0 && shrink > 0) m += free * k->style[K_SHRINK].value * k->basis / shrink;
                k->mainSize = bound(k, main, m, inner[main]);
                float s[2];
                s[main] = k->mainSize;
                s[cross] = crossSize(n, k, cross, inner);
                layoutChild(c, k, s, innerAvail, inner);
                l->used += k->dim[main] + marg(k, main);
                l->cross = fmaxf(l->cross, k->dim[cross] + marg(k, cross));
            }
            crossSum += l->cross;
        }
        if (!defined(inner[cross])) inner[cross] = fromContent(n, cross, crossSum, 0, innerAvail, owner);
        for (int ax = 0; ax < 2; ax++) n->dim[ax] = defined(size[ax]) ? size[ax] : inner[ax] + pb(n, ax);

        /* a single line is as long as the container's cross size; several share it by align-content */
        if (wrap == NOWRAP) lines[0].cross = inner[cross];
        else {
            float free = inner[cross] - crossSum, lead = 0, between = 0;
            switch (en(n, K_ALIGN_CONTENT)) {
                case A_CENTER: lead = free / 2; break;
                case A_END: lead = free; break;
                case A_STRETCH: if (free > 0) for (int li = 0; li < lineCount; li++) lines[li].cross += free / lineCount; break;
                case A_BETWEEN: between = free > 0 && lineCount > 1 ? free / (lineCount - 1) : 0; break;
                case A_AROUND: between = free > 0 ? free / lineCount : 0; lead = between / 2; break;
            }
            for (int li = 0; li < lineCount; li++) {
                lines[li].offset = lead;
                lead += lines[li].cross + between;
                if (wrap == WRAP_REVERSE) lines[li].offset = inner[cross] - lines[li].offset - lines[li].cross;
            }
        }

        for (int li = 0; li < lineCount; li++) {
            Line *l = &lines[li];
            /* stretch the children sized by their content to their line */
            for (int i = l->first; i < l->end; i++) {
                Node *k = n->children[i];
                if (!inFlow(k) || defined(styled(k, cross, inner[cross])) || alignOf(n, k) != A_STRETCH) continue;
                float s[2];
                s[main] = k->mainSize;
                s[cross] = bound(k, cross, l->cross - marg(k, cross), inner[cross]);
                if (s[cross] != k->dim[cross]) layoutChild(c, k, s, innerAvail, inner);
            }
            /* justify-content spreads what is left on the main axis */
            float free = inner[main] - l->used, lead = 0, between = 0;
            switch (en(n, K_JUSTIFY)) {
                case J_CENTER: lead = free / 2; break;
                case J_END: lead = free; break;
                case J_BETWEEN: between = free > 0 && l->items > 1 ? free / (l->items - 1) : 0; break;
                case J_AROUND: between = free > 0 ? free / l->items : 0; lead = between / 2; break;
                case J_EVENLY: between = free > 0 ? free / (l->items + 1) : 0; lead = between; break;
            }
            float at = lead;
            for (int i = l->first; i < l->end; i++) {
                Node *k = n->children[i];
                if (!inFlow(k)) continue;
                float mainPos = reverse ? inner[main] - at - k->margin[TRAIL[main]] - k->dim[main] : at + k->margin[LEAD[main]];
                at += k->dim[main] + marg(k, main) + between;
                float room = l->cross - k->dim[cross] - marg(k, cross), crossPos = l->offset + k->margin[LEAD[cross]];
                int align = alignOf(n, k);
                if (align == A_CENTER) crossPos += room / 2;
                else if (align == A_END) crossPos += room;
                k->pos[main] = origin[main] + mainPos;
                k->pos[cross] = origin[cross] + crossPos;
                /* position: relative moves the box by its insets */
                for (int ax = 0; ax < 2; ax++) {
                    float lo = resolve(k->style[K_POSITION + LEAD[ax]], inner[ax]), hi = resolve(k->style[K_POSITION + TRAIL[ax]], inner[ax]);
                    k->pos[ax] += defined(lo) ? lo : defined(hi) ? -hi : 0;
                }
            }
        }
        free(lines);
    }
    for (int i = 0; i < count; i++) {
        Node *k = n->children[i];
        if (en(k, K_DISPLAY) != DISPLAY_NONE && !inFlow(k)) layoutAbsolute(c, n, k);
    }
    for (int ax = 0; ax < 2; ax++) {
        float extent = 0;
        for (int i = 0; i < count; i++) {
            Node *k = n->children[i];
            extent = fmaxf(extent, k->pos[ax] + k->dim[ax] + k->margin[TRAIL[ax]]);
            if (n->ignorePaddingBorder) k->pos[ax] -= origin[ax];
        }
        n->content[ax] = fmaxf(extent, origin[ax]) + n->padding[TRAIL[ax]] + n->border[TRAIL[ax]];
    }
}

/* Hands the results to each FlexNode and clears the dirty flags. */
static void transfer(Ctx *c, Node *n) {
    JNIEnv *env = c->env;
    jobject obj = (*env)->NewLocalRef(env, n->obj);
    if (obj != NULL && !(*env)->ExceptionCheck(env)) {
        (*env)->CallVoidMethod(env, obj, c->dimension, n->pos[0], n->pos[1], n->dim[0], n->dim[1]);
        (*env)->CallVoidMethod(env, obj, c->padding, n->padding[LEFT], n->padding[TOP], n->padding[RIGHT], n->padding[BOTTOM]);
        (*env)->CallVoidMethod(env, obj, c->margin, n->margin[LEFT], n->margin[TOP], n->margin[RIGHT], n->margin[BOTTOM]);
        (*env)->CallVoidMethod(env, obj, c->border, n->border[LEFT], n->border[TOP], n->border[RIGHT], n->border[BOTTOM]);
    }
    if (obj != NULL) (*env)->DeleteLocalRef(env, obj);
    float now[4] = {n->pos[0], n->pos[1], n->dim[0], n->dim[1]};
    if (memcmp(now, n->last, sizeof now) != 0) n->hasNewLayout = 1;
    memcpy(n->last, now, sizeof now);
    n->dirty = 0;
    for (int i = 0; i < n->count; i++) transfer(c, n->children[i]);
}

static int anyDirty(const Node *n) {
    if (n->dirty) return 1;
    for (int i = 0; i < n->count; i++) if (anyDirty(n->children[i])) return 1;
    return 0;
}

static void detach(Node *parent, Node *child) {
    for (int i = 0; i < parent->count; i++) {
        if (parent->children[i] != child) continue;
        memmove(parent->children + i, parent->children + i + 1, (parent->count - i - 1) * sizeof(Node *));
        parent->count--;
        child->parent = NULL;
        parent->dirty = 1;
        return;
    }
}

/* ---- JNI: FlexNode ---- */

#define FN(name) JNICALL Java_io_dcloud_uniapp_dom_flexbox_FlexNode_##name

JNIEXPORT jlong FN(nativeFlexNodeNew)(JNIEnv *env, jobject thiz, jint type, jlong root) {
    (void) root;
    Node *n = calloc(1, sizeof(Node));
    if (n == NULL) return 0;
    n->type = type;
    n->obj = (*env)->NewWeakGlobalRef(env, thiz);
    reset(n);
    return (jlong) (intptr_t) n;
}

JNIEXPORT void FN(nativeFlexNodeFree)(JNIEnv *env, jobject thiz, jlong p) {
    Node *n = N(p);
    if (n->parent) detach(n->parent, n);
    for (int i = 0; i < n->count; i++) n->children[i]->parent = NULL;
    (*env)->DeleteWeakGlobalRef(env, n->obj);
    free(n->children);
    free(n);
}

JNIEXPORT void FN(nativeFlexNodereset)(JNIEnv *env, jobject thiz, jlong p) { reset(N(p)); }

JNIEXPORT void FN(nativeFlexNodeInsertChild)(JNIEnv *env, jobject thiz, jlong p, jlong childPointer, jint index) {
    Node *n = N(p), *child = N(childPointer);
    if (n->count == n->cap) {
        n->cap = n->cap ? n->cap * 2 : 4;
        n->children = realloc(n->children, n->cap * sizeof(Node *));
    }
    if (index < 0 || index > n->count) index = n->count;
    memmove(n->children + index + 1, n->children + index, (n->count - index) * sizeof(Node *));
    n->children[index] = child;
    n->count++;
    child->parent = n;
    n->dirty = 1;
}

JNIEXPORT void FN(nativeFlexNodeRemoveChild)(JNIEnv *env, jobject thiz, jlong p, jlong childPointer) {
    detach(N(p), N(childPointer));
}

JNIEXPORT void FN(nativeFlexNodeCalculateLayout)(JNIEnv *env, jobject thiz, jlong p, jfloat width, jfloat height, jint direction) {
    Node *n = N(p);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    Ctx c = {env,
             (*env)->GetMethodID(env, cls, "measureFunc", "(FIFI)J"),
             (*env)->GetMethodID(env, cls, "transferDimension", "(FFFF)V"),
             (*env)->GetMethodID(env, cls, "transferPadding", "(FFFF)V"),
             (*env)->GetMethodID(env, cls, "transferMargin", "(FFFF)V"),
             (*env)->GetMethodID(env, cls, "transferBorder", "(FFFF)V")};
    (*env)->DeleteLocalRef(env, cls);
    if ((*env)->ExceptionCheck(env)) return;
    (void) direction;
    Node *top = n;
    while (top->parent) top = top->parent;
    /* FlexNode.Level.ROOT */
    if (top->type == 1 && top->style[K_WIDTH].unit == U_POINT && top->style[K_WIDTH].value > 0)
        rpx = top->style[K_WIDTH].value / 750.f;
    resolveEdges(n, width);
    float w = styled(n, 0, width), h = styled(n, 1, height);
    if (!defined(w) && defined(width)) w = width - marg(n, 0);
    if (!defined(h) && defined(height)) h = height - marg(n, 1);
    if (en(n, K_DISPLAY) == DISPLAY_NONE) hide(n);
    else layout(&c, n, w, h, width, height, width, height);
    n->pos[0] = n->margin[LEFT];
    n->pos[1] = n->margin[TOP];
    transfer(&c, n);
}

JNIEXPORT void FN(nativeFlexNodeNodeMarkDirty)(JNIEnv *env, jobject thiz, jlong p) { N(p)->dirty = 1; }
JNIEXPORT jboolean FN(nativeFlexNodeNodeIsDirty)(JNIEnv *env, jobject thiz, jlong p) { return (jboolean) N(p)->dirty; }
JNIEXPORT jboolean FN(nativeFlexNodeNodeIsDescendantDirty)(JNIEnv *env, jobject thiz, jlong p) { return (jboolean) anyDirty(N(p)); }

JNIEXPORT void FN(nativeFlexNodeNodeSetHasMeasureFunc)(JNIEnv *env, jobject thiz, jlong p, jboolean has) {
    N(p)->hasMeasure = has;
    N(p)->dirty = 1;
}
JNIEXPORT void FN(nativeFlexNodeNodeSetMeasureFuncRule)(JNIEnv *env, jobject thiz, jlong p, jint rule) {
    N(p)->measureRule = rule;
    N(p)->dirty = 1;
}
/* baselines are not laid out here */
JNIEXPORT void FN(nativeFlexNodeNodeSetHasBaselineFunc)(JNIEnv *env, jobject thiz, jlong p, jboolean has) {}

JNIEXPORT void FN(nativeSetOriginIgnorePaddingAndBorder)(JNIEnv *env, jobject thiz, jlong p, jboolean ignore) {
    N(p)->ignorePaddingBorder = ignore;
    N(p)->dirty = 1;
}

JNIEXPORT jint FN(nativeGetLayoutDisplay)(JNIEnv *env, jobject thiz, jlong p) { return N(p)->display; }
JNIEXPORT jfloat FN(nativeGetLayoutContentWidth)(JNIEnv *env, jobject thiz, jlong p) { return N(p)->content[0]; }
JNIEXPORT jfloat FN(nativeGetLayoutContentHeight)(JNIEnv *env, jobject thiz, jlong p) { return N(p)->content[1]; }

JNIEXPORT void FN(nativeFlexNodeMarkHasNewLayout)(JNIEnv *env, jobject thiz, jlong p) { N(p)->hasNewLayout = 1; }
JNIEXPORT jboolean FN(nativeFlexNodehasNewLayout)(JNIEnv *env, jobject thiz, jlong p) { return (jboolean) N(p)->hasNewLayout; }
JNIEXPORT void FN(nativeFlexNodeMarkLayoutSeen)(JNIEnv *env, jobject thiz, jlong p) { N(p)->hasNewLayout = 0; }

JNIEXPORT void FN(nativeFlexNodeSetGridLayout)(JNIEnv *env, jobject thiz, jlong p, jfloatArray padding, jint crossAxisCount, jfloat mainAxisGap, jfloat crossAxisGap) {
    Node *n = N(p);
    jsize length = padding == NULL ? 0 : (*env)->GetArrayLength(env, padding);
    (*env)->GetFloatArrayRegion(env, padding, 0, length < 4 ? length : 4, n->grid);
    n->grid[4] = (float) crossAxisCount;
    n->grid[5] = mainAxisGap;
    n->grid[6] = crossAxisGap;
    n->dirty = 1;
}
JNIEXPORT void FN(nativeFlexNodeSetGridItemLayout)(JNIEnv *env, jobject thiz, jlong p, jboolean gridItem) { N(p)->gridItem = gridItem; }
JNIEXPORT jboolean FN(nativeFlexNodeIsGridItemLayout)(JNIEnv *env, jobject thiz, jlong p) { return (jboolean) N(p)->gridItem; }

/* CSS env() values, one slot per bit of the update mask (16: the status bar height); true when one changed. */
static jboolean setEnv(Node *n, jint mask, float value) {
    jboolean changed = JNI_FALSE;
    for (int i = 0; i < 8; i++) {
        if (!(mask & (1 << i)) || n->env[i] == value) continue;
        n->env[i] = value;
        changed = JNI_TRUE;
    }
    if (changed) n->dirty = 1;
    return changed;
}
JNIEXPORT jboolean FN(nativeFlexNodeNodeSetSafeAreaEnv)(JNIEnv *env, jobject thiz, jlong p, jfloat top, jfloat right, jfloat bottom, jfloat left) {
    Node *n = N(p);
    jboolean a = setEnv(n, 1, top), b = setEnv(n, 2, right), c = setEnv(n, 4, bottom), d = setEnv(n, 8, left);
    return a || b || c || d;
}
JNIEXPORT jboolean FN(nativeFlexNodeNodeSetCssEnvValue)(JNIEnv *env, jobject thiz, jlong p, jint updateMask, jfloat value) {
    return setEnv(N(p), updateMask, value);
}

/* ---- JNI: FlexNodeStyle ---- */

JNIEXPORT void JNICALL Java_io_dcloud_uniapp_dom_flexbox_FlexNodeStyle_nativeFlexNodeStyleSet(JNIEnv *env, jobject thiz, jlong p, jint key, jfloat value, jint unit) {
    Node *n = N(p);
    if (key < 0 || key >= K_COUNT) return;
    n->style[key] = (Value) {value, unit};
    n->dirty = 1;
}
