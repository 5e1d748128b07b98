/*
 * Resolves per-environment AWS and Cognito settings: most come from string resources, and the
 * client id comes from the KeyManager singleton. Every getter applies the same env test, so one
 * env value always yields a matching set of region, pools, client id and provider name. The
 * companion holds no state, so the calls can be made in any order.
 */
package app.cloudconfig

import android.content.Context
import com.amazonaws.regions.Regions
import com.dalratro.dalratro.R
import com.dalratro.dalratro.common.KeyManager

/**
 * Cloud Config interface.
 */
class CloudConfig {

    /**
     * Environment configuration details.
     * Environments 0 and 4 use the production resources, all others the QA ones.
     */
    companion object Environment {
        private fun getAwsRegionName(context: Context, env: Int): String {
            return if (env == 0 || env == 4) {
                context.getString(R.string.aws_region_prod)
            } else {
                context.getString(R.string.aws_region_qa)
            }
        }

        fun getAwsRegion(context: Context, env: Int): Regions {
            // Regions.fromName throws IllegalArgumentException when the resource text is not a
            // region name the AWS SDK knows.
            return Regions.fromName(getAwsRegionName(context, env))
        }

        private fun getCognitoUserPoolLocation(context: Context, env: Int): String {
            return if (env == 0 || env == 4) {
                context.getString(R.string.cognito_user_pool_location_prod)
            } else {
                context.getString(R.string.cognito_user_pool_location_qa)
            }
        }

        fun getCognitoUserPoolId(context: Context, env: Int): String {
            return if (env == 0 || env == 4) {
                context.getString(R.string.cognito_user_pool_id_prod)
            } else {
                context.getString(R.string.cognito_user_pool_id_qa)
            }
        }

        fun getCognitoIdentityPoolId(context: Context, env: Int): String {
            return if (env == 0 || env == 4) {
                context.getString(R.string.cognito_identity_pool_id_prod)
            } else {
                context.getString(R.string.cognito_identity_pool_id_qa)
            }
        }

        /**
         * Unlike the other getters, this value comes from the KeyManager singleton instead of
         * string resources, but it uses the same env test.
         */
        fun getApiKey(context: Context, env: Int): String {
            return if (env == 0 || env == 4) {
                KeyManager.getInstance().getCognitoClientProdId()
            } else {
                KeyManager.getInstance().getCognitoClientQAId()
            }
        }

        fun getCognitoProviderName(context: Context, env: Int): String {
            // Joins the user pool location and the pool id with a slash, so a location "L" and an
            // id "P" give "L/P".
            return getCognitoUserPoolLocation(context, env) + "/" + getCognitoUserPoolId(context, env)
        }
    }
}
