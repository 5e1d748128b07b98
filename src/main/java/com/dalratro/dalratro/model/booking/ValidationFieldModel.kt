/*
 * Tree of validation results in which each node may hold child fields, searched depth-first for
 * the first invalid leaf.
 */
package com.dalratro.dalratro.model.booking

import java.io.Serializable

data class ValidationFieldModel (
        val id : String,
        val isValid : Boolean,
        val errorMessage : String,
        val fields : List<ValidationFieldModel>
): Serializable {
    /**
     * A node with children reports only what its children report and ignores its own isValid flag.
     * An empty string means no invalid leaf was found.
     */
    fun getFirstIdWithError() : String {
        if(this.fields == null || this.fields.isEmpty()){
            return if(!this.isValid) this.id else ""
        }
        else {
            for(field in this.fields)
            {
                var firstId= field.getFirstIdWithError()
                if(firstId.isNotEmpty()) return firstId
            }
        }

        return ""
    }
    
    fun hasFields(): Boolean {
        return this.fields != null && this.fields.isEmpty() != true
    }
}
