/*
 * A style length: a value paired with a Unit. The value is a Float for numeric units and a
 * calc-style String for FUNCTION. floatValue and stringValue read it back; each returns a fixed
 * default (NaN or "") for the unit it does not serve. equals and hashCode let AUTO and UNDEFINED
 * instances match by unit alone. The companion offers factories and the shared AUTO, UNDEFINED and
 * ZERO instances.
 */
package io.dcloud.uniapp.dom.flexbox

/**
 * 用于描述宽高、位置、margin、padding等尺寸设置的样式值
 */
class FlexValue(value: Any, unit: Unit) {
    /**
     * The integer codes are those of Unit.fromInt, 0 to 5. Any other code throws before an
     * instance exists.
     */
    constructor(value: Any,unit:Int):this(value,Unit.fromInt(unit))
    enum class Unit {
        /**
         * 未定义
         */
        UNDEFINED,
        //点 绝对值
        POINT,
        //rpx 绝对值
        RPXPOINT,
        //百分比
        PERCENT,
        //自动
        AUTO,

        //函数 使用函数计算值 calc(expr)
        FUNCTION;

        companion object {
            //转换Flexbox中的枚举类型
            fun fromInt(value: Int): Unit {
                // Codes follow declaration order, so 3 gives PERCENT.
                when (value) {
                    0 -> return UNDEFINED
                    1 -> return POINT
                    2 -> return RPXPOINT
                    3 -> return PERCENT
                    4 -> return AUTO
                    5 -> return FUNCTION
                }
                throw IllegalArgumentException("Unknown enum value: $value")
            }
        }
    }

    /**
     * Holds a Float for every unit except FUNCTION, which holds a String.
     */
    private val mValue: Any
    /** The number (NaN for AUTO, UNDEFINED and FUNCTION). */
    val value: Float get() = floatValue()
    val unit: Unit

    init {
        this.mValue = value
        this.unit = unit
    }

    /**
     * For any unit other than FUNCTION the cast requires mValue to be a Float. A String or Int
     * there makes the cast throw ClassCastException.
     */
    fun floatValue():Float{
        if (unit == Unit.FUNCTION){
            return Float.NaN
        }
        return mValue as Float
    }
    fun toFloat() = floatValue()
    /**
     * Returns "" for every unit except FUNCTION.
     */
    fun stringValue():String{
        if (unit == Unit.FUNCTION){
            return mValue as String
        }
        return ""
    }

    override fun equals(other:Any?): Boolean {
        System.out.println("aasdewdfew")
        return if (other is FlexValue){
            System.out.println("aasdewdfew2222"+this.unit+"--"+this.floatValue()+"===other:"+other.unit+"---"+other.floatValue())
            // AUTO matches AUTO and UNDEFINED matches UNDEFINED when both floats are NaN, which is
            // how the shared constants are built. Other units need the same unit and equal values:
            // FUNCTION compares strings, and the rest compare floats with ==, so 0f equals -0f. A
            // non-FlexValue falls back to identity equality.
            if (other.unit==Unit.AUTO&&this.unit==Unit.AUTO||other.unit==Unit.UNDEFINED&&this.unit==Unit.UNDEFINED){
                 other.floatValue().isNaN()&&this.floatValue().isNaN()
            }else{
                (other.unit == this.unit&&(if (this.unit == Unit.FUNCTION) other.mValue == this.mValue else other.floatValue()==this.floatValue()))
            }

        }else super.equals(other)
    }

    /**
     * Mirrors equals. AUTO and UNDEFINED hash by unit only. 0f and -0f are both hashed as 0,
     * because equals treats them as equal while Float.hashCode does not.
     */
    override fun hashCode(): Int {
        return when (unit) {
            Unit.AUTO, Unit.UNDEFINED -> unit.hashCode()
            Unit.FUNCTION -> 31 * unit.hashCode() + mValue.hashCode()
            else -> {
                val v = floatValue()
                31 * unit.hashCode() + if (v == 0f) 0 else v.hashCode()
            }
        }
    }

    companion object {
        /**
         * 创建表示POINT的样式值
         */
        fun point(value:Float):FlexValue{
            // point(Float.NaN) returns the shared AUTO instance rather than a NaN point. The
            // rpxpoint and float percent factories below follow the same rule.
            return if (value.isNaN()) AUTO else FlexValue(value, Unit.POINT)
        }
        /**
         * 创建表示RPXPOINT的样式值
         */

        fun rpxpoint(value:Float):FlexValue{
            return if (value.isNaN()) AUTO else FlexValue(value, Unit.RPXPOINT)
        }
        /**
         * 创建表示PERCENT的样式值
         */

        fun percent(value:Float):FlexValue{
            return if (value.isNaN()) AUTO else FlexValue(value, Unit.PERCENT)
        }
        /**
         * 创建表示PERCENT的样式值
         */
        fun percent(value:Int):FlexValue{
            // An Int cannot be NaN, so no AUTO check is needed: percent(50) is PERCENT 50f.
            return FlexValue(value.toFloat(), Unit.PERCENT)
        }
        /**
         * 创建表示FUNCTION的样式值
         */
        fun function(value:String):FlexValue {
            return FlexValue(value, Unit.FUNCTION)
        }

        val AUTO: FlexValue
        val UNDEFINED: FlexValue
        /**
         * FlexValue常用值
         */

        val ZERO: FlexValue

        /**
         * AUTO and UNDEFINED hold NaN, so their value reads as NaN; ZERO is 0 points.
         */
        init{
            AUTO = FlexValue(Float.NaN, Unit.AUTO)
            UNDEFINED = FlexValue(Float.NaN, Unit.UNDEFINED)
            ZERO = FlexValue(0f, Unit.POINT)
        }
    }
}
