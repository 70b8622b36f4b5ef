/*
 * Carries a numeric result code with optional success and error messages, compared and hashed by
 * all three values.
 */
package app.media

data class OperationResult(val result: Int, val successMsg :String = "", val errorMsg: String = ""){
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OperationResult) return false

        if (result != other.result) return false
        if (successMsg != other.successMsg) return false
        if (errorMsg != other.errorMsg) return false

        return true
    }

    override fun hashCode(): Int {
        // Named result1 to keep it apart from the result property, and seeded with the code before
        // folding in both messages.
        var result1 = result
        result1 = 31 * result1 + successMsg.hashCode()
        result1 = 31 * result1 + errorMsg.hashCode()
        return result1
    }

    override fun toString(): String {
        return "result=$result\nsuccessMsg=$successMsg\nerrorMsg=$errorMsg"
    }

}
