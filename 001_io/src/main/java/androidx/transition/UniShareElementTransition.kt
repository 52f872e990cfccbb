/*
 * Animates a shared element between two pages by moving and scaling the end view with an animation
 * matrix, while a ghost of that view draws in the scene root's overlay. captureValues records
 * bounds, parent, saved transforms and matrices for ShareElementView instances, and createAnimator
 * turns the start and end records into one ObjectAnimator. The ViewBounds target receives
 * translation and scale from that animator. In enter mode the start bounds come from the matching
 * view on the previous page, in screen coordinates. Pausing stores the current matrix in a view
 * tag, and the next capture reads it back so a new animation continues from there.
 */
package androidx.transition

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.TypeConverter
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.os.Build
import android.text.TextUtils
import android.transition.Transition
import android.transition.TransitionListenerAdapter
import android.transition.TransitionValues
import android.util.Property
import android.view.View
import android.view.ViewGroup
import io.dcloud.animation.PageSlideTransition
import io.dcloud.animation.StyleTransition
import io.dcloud.animation.ViewTagStore
import io.dcloud.uniapp.R
import io.dcloud.uniapp.appframe.IUniNativePage
import io.dcloud.uniapp.ui.view.ShareElementView
import kotlin.math.roundToInt

/**
 * type chooses the behaviour: ENTER uses screen bounds and the previous page's view; RETURN
 * reverses the scaling; any other string takes the parent-relative capture path with enter-style
 * scaling. page supplies the map from share key to the previous page's view.
 */
class UniShareElementTransition(val type: String,val page: IUniNativePage) : Transition() {


    /**
     * Keys under which captureValues stores entries in TransitionValues.values; createAnimator and
     * createGhostView read them back under the same names.
     */
    private val PROPNAME_BOUNDS: String = "android:uniChangeBounds:bounds"
    private val PROPNAME_PARENT: String = "android:uniChangeBounds:parent"
    private val PROPNAME_MATRIX: String = "android:uniChangeBounds:matrix"
    private val PROPNAME_TRANSFORMS: String = "android:uniChangeBounds:transforms"
    private val PROPNAME_PARENT_MATRIX: String = "android:uniChangeBounds:parentMatrix"
    private val PROPNAME_INTERMEDIATE_MATRIX: String = "android:uniChangeBounds:intermediateMatrix"
    private val PROPNAME_TYPE: String = "android:uniChangeBounds:type"

    /**
     * Only bounds and type are exposed as transition properties. The type entry is "start" in one
     * capture and "end" in the other, so these two keys never all match across a start/end pair.
     */
    private val transitionProperties = arrayOf(PROPNAME_BOUNDS, PROPNAME_TYPE)

    companion object {
        const val ENTER = "enter"
        const val RETURN = "return"

        // Writes every transform at once; rotationZ goes to View.rotation and alpha goes through
        // ViewUtils.setTransitionAlpha.
        fun setTransforms(
            view: View, translationX: Float,
            translationY: Float, translationZ: Float, scaleX: Float, scaleY: Float,
            rotationX: Float, rotationY: Float, rotationZ: Float, alpha: Float
        ) {
            view.translationX = translationX
            view.translationY = translationY
            view.translationZ = translationZ
            view.scaleX = scaleX
            view.scaleY = scaleY
            view.rotationX = rotationX
            view.rotationY = rotationY
            view.rotation = rotationZ
            ViewUtils.setTransitionAlpha(view, alpha)
        }

        // Builds a transition for one page and direction with the given duration in milliseconds.
        fun createTransition(
            type: String,
            page: IUniNativePage,
            duration: Long
        ): Transition {
            val instance =
                UniShareElementTransition(
                    type,
                    page
                )
            instance.duration = duration
            return instance
        }
    }

    private fun captureValues(values: TransitionValues, captureType: String) {
        var view = values.view
        // Only ShareElementView instances get entries; without PROPNAME_PARENT, createAnimator
        // later returns null for the view.
        if (view !is ShareElementView) {
            return
        }
        // A view with zero size that has not been laid out is skipped in the same way.
        if (view.isLaidOut || view.width != 0 || view.height != 0) {
            val shareKey = view.shareKey
            if (type == ENTER) {
                // 起始值取自前一页面的共享元素
                if (captureType == "start") {
                    // If the previous page has no view for this share key, the view's own position
                    // is used. The substitute affects only the bounds, the matrix and the parent
                    // matrix; the parent, Transforms and intermediate matrix still come from
                    // values.view.
                    var view2: View? = page?.enterSharedElementViewMap?.get(shareKey) as? View
                    if (view2 != null) {
                        view = view2
                    }
                }
                val tempLocation = IntArray(2)
                // Screen coordinates make views on two pages comparable: a view at screen (40,
                // 300) sized 100x60 gives Rect(40, 300, 140, 360).
                view.getLocationOnScreen(tempLocation)
                val screenX = tempLocation[0]
                val screenY = tempLocation[1]
                values.values[PROPNAME_BOUNDS] = Rect(
                    tempLocation[0],
                    tempLocation[1],
                    screenX + view.width,
                    screenY + view.height
                )

            } else {
                // Outside enter mode the bounds are layout bounds relative to the parent.
                values.values[PROPNAME_BOUNDS] = Rect(
                    values.view.left,
                    values.view.top,
                    values.view.right,
                    values.view.bottom
                )

            }

            values.values[PROPNAME_PARENT] = values.view.parent
            values.values[PROPNAME_TRANSFORMS] = Transforms(values.view)
            values.values[PROPNAME_TYPE] = captureType

            // An identity matrix is stored as null, so createAnimator sees no start matrix.
            var matrix: Matrix? = view.matrix
            var matrixCopy =
                if (matrix == null || matrix.isIdentity) null else Matrix(matrix)
            values.values[PROPNAME_MATRIX] = matrixCopy


            var transformMatrix = Matrix()
            // Maps the parent's coordinates to global ones with the parent's scroll removed;
            // createGhostView uses it to place the ghost. The parent is cast to ViewGroup without
            // a check.
            var sceneRoot: ViewGroup = view.parent as ViewGroup
            ViewUtils.transformMatrixToGlobal(sceneRoot, transformMatrix)
            transformMatrix.preTranslate(
                (-sceneRoot.scrollX).toFloat(),
                (-sceneRoot.scrollY).toFloat()
            )
            values.values[PROPNAME_PARENT_MATRIX] = transformMatrix


            // Set only while a paused animation left its matrix on the view; see onAnimationPause.
            values.values[PROPNAME_INTERMEDIATE_MATRIX] =
                ViewTagStore.getTag(values.view, R.id.transitionTransform)
        }

    }


    /**
     * Resets the view to identity transform values.
     */
    internal fun setIdentityTransforms(view: View) {
        setTransforms(view, 0f, 0f, 0f, 1f, 1f, 0f, 0f, 0f, 1f)
    }

    /**
     * Adds a ghost of the end view to sceneRoot at the end view's global position. It then hides
     * the start view so only the animated ghost shows.
     */
    private fun createGhostView(
        sceneRoot: ViewGroup,
        startValues: TransitionValues,
        endValues: TransitionValues,
        cancelTranslationInfo: PageSlideTransition.TranslationInfo?
    ) {
        var endView = endValues!!.view
        var startView = startValues.view

        var parentMatrix: Matrix? =
            endValues.values[PROPNAME_PARENT_MATRIX] as Matrix?
        val endMatrix = Matrix(parentMatrix)
        // setTranslate replaces the whole matrix with a pure translation, dropping any scale.
        // Example: translation (0, 120) with offset (0, -40.4) becomes translate(0, 80).
        if (type == RETURN && cancelTranslationInfo != null) {
            var matrixValue = FloatArray(9)
            endMatrix.getValues(matrixValue)

            endMatrix.setTranslate(
                matrixValue[2] + cancelTranslationInfo.translationX.roundToInt(),
                matrixValue[5] + cancelTranslationInfo.translationY.roundToInt()
            )
        }


        // The global matrix is converted into sceneRoot's local coordinates, because the ghost
        // draws inside sceneRoot.
        ViewUtils.transformMatrixToLocal(sceneRoot, endMatrix)
        val ghostView = GhostViewUtils.addGhost(endView, sceneRoot, endMatrix)

        // On API 26+ a GhostListener on this transition removes the ghost at the end and hides it
        // while paused.
        if (Build.VERSION.SDK_INT >= 26) {
            var transitionListener =
                if (ghostView != null) GhostListener(endView, startView, ghostView!!) else null
            addListener(transitionListener)
        }

        // When the start and end are the same view, it is not hidden; the end view is always set
        // to transition alpha 1.
        if (startView != endView) {
            ViewUtils.setTransitionAlpha(startView, 0f)
        }
        ViewUtils.setTransitionAlpha(endView, 1f)
    }

    override fun getTransitionProperties(): Array<String> {
        return transitionProperties
    }

    /**
     * Start and end captures share captureValues; the tag passed here makes enter mode substitute
     * the previous page's view.
     */
    override fun captureStartValues(transitionValues: TransitionValues) {
        captureValues(transitionValues, "start")
    }


    override fun captureEndValues(transitionValues: TransitionValues) {
        captureValues(transitionValues, "end")

    }


    /**
     * Builds an animator that moves the end view from the start offset to zero translation and
     * scales it between the start and end sizes. It also registers the ghost and the pause
     * handling.
     */
    override fun createAnimator(
        sceneRoot: ViewGroup,
        startValues: TransitionValues?,
        endValues: TransitionValues?
    ): Animator? {

        // A view present in only one of the scenes is not animated.
        if (startValues == null || endValues == null) {
            return null
        }
        val startParent = startValues.values[PROPNAME_PARENT] as ViewGroup?
        val endParent = endValues.values[PROPNAME_PARENT] as ViewGroup?
        if (startParent == null || endParent == null) {
            return null
        }
        val endView = endValues!!.view
        // Only a ShareElementView with a non-empty transition name is animated.
        if (!(endView is ShareElementView) || TextUtils.isEmpty(endView.transitionName)) {
            return null
        }
        var shareKey = endView.shareKey
        var view: View? = page?.enterSharedElementViewMap?.get(shareKey) as? View
        // Bounds are cast without checks; captureValues always writes them together with the
        // parent checked above.
        val startBounds = startValues!!.values[PROPNAME_BOUNDS] as Rect
        val endBounds = endValues!!.values[PROPNAME_BOUNDS] as Rect
        var startLeft: Float
        var startTop: Float
        var startRight: Float
        var startBottom: Float
        var endLeft: Float
        var endTop: Float
        var endRight: Float
        var endBottom: Float

        startLeft = startBounds.left.toFloat()
        startTop = startBounds.top.toFloat()
        startRight = startBounds.right.toFloat()
        startBottom = startBounds.bottom.toFloat()

        endLeft = endBounds.left.toFloat()
        endTop = endBounds.top.toFloat()
        endRight = endBounds.right.toFloat()
        endBottom = endBounds.bottom.toFloat()

        // Sizes are truncated to whole pixels.
        val startWidth = (startRight - startLeft).toInt()
        val startHeight = (startBottom - startTop).toInt()
        val endWidth = (endRight - endLeft).toInt()
        val endHeight = (endBottom - endTop).toInt()

        val endTransform = endValues.values[PROPNAME_TRANSFORMS] as Transforms?


        //存在中间matrix时，以其作为起始matrix
        val intermediateMatrix =
            startValues!!.values[PROPNAME_INTERMEDIATE_MATRIX]
        // A matrix saved by a paused animation replaces the start matrix, so the motion continues
        // from where it stopped.
        if (intermediateMatrix != null) {
            startValues.values[PROPNAME_MATRIX] = intermediateMatrix
        }
        val cancelTranslationInfo =
            ViewTagStore.getTag(sceneRoot, R.id.cancel_translation_info) as? PageSlideTransition.TranslationInfo

        val startMatrix = startValues.values[PROPNAME_MATRIX] as Matrix?
        var widthScale: Float = startWidth.toFloat() / endWidth
        var heightScale: Float = startHeight.toFloat() / endHeight
        var toX = 1f
        var toY = 1f


        var startMatrixValues = FloatArray(9)
        var isSamePosition = false

        // Return reverses the scaling: the view is resized to the start size and scaled from 1 (or
        // the paused scale) down or up to the end/start ratio.
        if (type == RETURN) {
            widthScale = 1f
            heightScale = 1f
            //根据解除平移量重新定位终点
            var cancelTx = 0
            var cancelTy = 0
            if (cancelTranslationInfo != null) {
                cancelTx = cancelTranslationInfo!!.translationX.roundToInt()
                cancelTy = cancelTranslationInfo!!.translationY.roundToInt()
            }

            // Mutates the Rect stored in endValues. Example: (20, 100, 120, 160) offset by (0,
            // -30) becomes (20, 70, 120, 130).
            endBounds.offset(
                cancelTx,
                cancelTy
            )

            //终点和起点相同，不需要进行位移操作
            isSamePosition = endBounds == startBounds
            // With a paused matrix, its scale becomes the starting scale, and its translation,
            // minus the cancel offset, moves the start point.
            val endM = startValues.values[PROPNAME_INTERMEDIATE_MATRIX] as? Matrix
            if (endM != null) {
                endM.getValues(startMatrixValues)
                widthScale = startMatrixValues[0]
                heightScale = startMatrixValues[4]

                startLeft = startLeft + startMatrixValues[2] - cancelTx
                startTop = startTop + startMatrixValues[5] - cancelTy
            }


            // Example: a start width of 200 and an end width of 100 give toX = 0.5.
            toX = endWidth.toFloat() / startWidth
            toY = endHeight.toFloat() / startHeight

            // Lays the end view out at the start size, anchored at the end's top-left; scaling by
            // toX then shows the end size. Example: end at (20, 70) with a 200x100 start gives
            // (20, 70, 220, 170).
            ViewUtils.setLeftTopRightBottom(
                endView,
                endLeft.toInt(),
                endTop.toInt(),
                (endLeft + startWidth).toInt(),
                (endTop + startHeight).toInt()
            )
        }

        // The offset of the start relative to the end, animated to zero. Example: startLeft 40 and
        // endLeft 10 give translateX 30.
        val translateX =
            if (isSamePosition) 0f else (startLeft - endLeft)
        val translateY =
            if (isSamePosition) 0f else (startTop - endTop)
        // The transition's pathMotion shapes the route from the offset to the origin.
        val topLeftPath = pathMotion.getPath(
            translateX, translateY,
            0f, 0f
        )
        var translations = PropertyValuesHolder.ofObject(
            TRANSLATIONS_PROPERTY, null as TypeConverter<PointF, PointF?>?, topLeftPath
        )

        var scaleX = PropertyValuesHolder.ofFloat(
            SCALEX_PROPERTY,
            widthScale, toX
        )
        var scaleY = PropertyValuesHolder.ofFloat(
            SCALEY_PROPERTY,
            heightScale, toY
        )

        // Plain view transforms are cleared so only the animation matrix places the view; the
        // Transforms captured at the end are put back when the animation finishes.
        setIdentityTransforms(endView)
        // Any start matrix supplies the other entries; the scale and translation slots are
        // overwritten, and entry 8 is set to 1 so the matrix stays affine when the array was
        // empty.
        startMatrix?.getValues(startMatrixValues)
        startMatrixValues[0] = widthScale
        startMatrixValues[4] = heightScale
        startMatrixValues[2] = translateX
        startMatrixValues[5] = translateY
        startMatrixValues[8] = 1f
        // ViewBounds applies its matrix at once, so the view shows the start state before the
        // first frame.
        var viewBounds = ViewBounds(endView, startMatrixValues);
        var transitionAnimator =
            ObjectAnimator.ofPropertyValuesHolder(
                viewBounds,
                translations, scaleX, scaleY
            )
        // One object handles both the end and the pause/resume callbacks.
        val listener = object : AnimatorListenerAdapter(), Animator.AnimatorPauseListener {

            private var canceled = false

            override fun onAnimationCancel(animation: Animator) {
                canceled = true

            }

            // Cleanup runs only after a normal finish: it restores the transforms, clears the
            // saved matrix and removes the ghost.
            override fun onAnimationEnd(animation: Animator) {
                if (!canceled) {
                    endTransform?.restore(endView)
                    if (endView != null) {
                        ViewTagStore.setTag(endView, R.id.transitionTransform, null)
                        GhostViewUtils.removeGhost(endView)
                    }
                }
            }

            // Saves a copy of the current matrix in the tag, which the next capture reads as the
            // intermediate matrix.
            override fun onAnimationPause(animation: Animator) {
                if (endView != null) {
                    val pausedMatrix = Matrix(viewBounds.matrix)
                    ViewTagStore.setTag(endView, R.id.transitionTransform, pausedMatrix)
                    GhostViewUtils.removeGhost(endView)
                }

            }

            // The ghost is re-added only on API 28+, and the saved matrix is dropped.
            override fun onAnimationResume(animation: Animator) {
                if (endView != null) {
                    if (Build.VERSION.SDK_INT >= 28) {
                        GhostViewUtils.addGhost(endView, sceneRoot, null)
                    }
                    ViewTagStore.setTag(endView, R.id.transitionTransform, null)
                }
            }

        }
        transitionAnimator.addListener(listener)
        transitionAnimator.addPauseListener(listener)
        createGhostView(
            sceneRoot, startValues, endValues,
            cancelTranslationInfo
        )
        // Easing comes from the end view's easingFunction.
        transitionAnimator.interpolator = StyleTransition.createInterpolator(endView.easingFunction)
        return transitionAnimator
    }

    /**
     * Adapter that forwards each animated top-left point into ViewBounds.setTranslation.
     */
    private val TRANSLATIONS_PROPERTY: Property<ViewBounds?, PointF?> =
        object : Property<ViewBounds?, PointF?>(PointF::class.java, "topLeft") {
            override fun set(viewBounds: ViewBounds?, topLeft: PointF?) {
                viewBounds!!.setTranslation(topLeft!!)
            }

            override fun get(`object`: ViewBounds?): PointF? {
                return null
            }
        }

    /**
     * Adapters forwarding animated scale values into ViewBounds.
     */
    private val SCALEX_PROPERTY: Property<ViewBounds?, Float> =
        object : Property<ViewBounds?, Float>(Float::class.java, "scaleX") {
            override fun set(viewBounds: ViewBounds?, scaleX: Float) {
                viewBounds!!.setScaleX(scaleX)
            }

            override fun get(`object`: ViewBounds?): Float {
                return 0f
            }
        }

    private val SCALEY_PROPERTY: Property<ViewBounds?, Float> =
        object : Property<ViewBounds?, Float>(Float::class.java, "scaleY") {
            override fun set(viewBounds: ViewBounds?, scaleY: Float) {
                viewBounds!!.setScaleY(scaleY)
            }

            override fun get(`object`: ViewBounds?): Float {
                return 0f
            }
        }

    /**
     * Holds the translation and scale of the animated view and applies them as its
     * animation matrix.
     */
    class ViewBounds() {
        private lateinit var view: View
        val matrix = Matrix();
        /**
         * Nine matrix entries: slots 0 and 4 hold scale, 2 and 5 hold translation.
         */
        private var values: FloatArray = FloatArray(9)
        private var translationX: Float = 0.0f
        private var translationY: Float = 0.0f
        private var scaleX: Float = 1.0f
        private var scaleY: Float = 1.0f;

        constructor(view: View, values: FloatArray) : this() {
            this.view = view
            // The copy keeps later writes from changing the caller's array.
            this.values = values.copyOf()
            translationX = values[2];
            translationY = values[5]
            scaleX = values[0]
            scaleY = values[4]

            setAnimationMatrix()

        }

        /**
         * Writes the four current fields into the array, keeps the other entries from
         * construction, and hands the matrix to the view. Each setter calls it, so the matrix
         * after a frame reflects all three properties in any update order.
         */
        private fun setAnimationMatrix() {
            values[2] = translationX;
            values[5] = translationY;
            values[0] = scaleX;
            values[4] = scaleY;
            matrix.setValues(values)
            ViewUtils.setAnimationMatrix(view, matrix)
        }


        fun setTranslation(translation: PointF) {
            translationX = translation.x
            translationY = translation.y
            setAnimationMatrix()
        }

        fun setScaleX(scaleX: Float) {
            this.scaleX = scaleX
            setAnimationMatrix()
        }

        fun setScaleY(scaleY: Float) {
            this.scaleY = scaleY
            setAnimationMatrix()
        }


    }

    /**
     * Captures the transform-related properties of a view so they can be restored later.
     */
    class Transforms(view: View) {
        /**
         * Snapshot taken during capture, so the end view's own transforms can be put back after
         * the animation.
         */
        val translationX: Float = view.translationX
        val translationY: Float = view.translationY
        val translationZ: Float = view.translationZ
        val scaleX: Float = view.scaleX
        val scaleY: Float = view.scaleY
        val rotationX: Float = view.rotationX
        val rotationY: Float = view.rotationY
        val rotationZ: Float = view.rotation
        val alpha: Float = view.alpha

        /**
         * Utility method to set the transform properties of the view being animated with the
         * previously captured transform properties.
         */
        fun restore(view: View) {
            setTransforms(
                view, translationX, translationY, translationZ, scaleX, scaleY,
                rotationX, rotationY, rotationZ, alpha
            )
        }

        /**
         * Equality compares every transform except alpha.
         */
        override fun equals(that: Any?): Boolean {
            if (that !is Transforms) return false
            return (that.translationX == translationX && that.translationY == translationY &&
                    that.translationZ == translationZ && that.scaleX == scaleX &&
                    that.scaleY == scaleY && that.rotationX == rotationX &&
                    that.rotationY == rotationY && that.rotationZ == rotationZ)
        }

        /**
         * Lists only translation and scale.
         */
        override fun toString(): String {
            return "translationX:${translationX} translationY:${translationY} scaleX:${scaleX}  scaleY:${scaleY}"
        }


    }

    /**
     * Tied to one ghost for the whole transition.
     */
    private class GhostListener(
        private val view: View,
        private val startView: View,
        private val ghostView: GhostView
    ) : TransitionListenerAdapter() {
        override fun onTransitionEnd(transition: Transition) {
            // The listener removes itself, then the ghost and any saved matrix, so cleanup runs
            // once.
            transition.removeListener(this)
            GhostViewUtils.removeGhost(view)
            ViewTagStore.setTag(view, R.id.transitionTransform, null);
        }

        /**
         * The ghost stays hidden while the transition is paused and is shown again on resume.
         */
        override fun onTransitionPause(transition: Transition) {
            ghostView.setVisibility(View.INVISIBLE)
        }

        override fun onTransitionResume(transition: Transition) {
            ghostView.setVisibility(View.VISIBLE)
        }
    }


}
