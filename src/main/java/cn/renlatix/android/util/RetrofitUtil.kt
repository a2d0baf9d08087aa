/*
 * Builds Retrofit instances and service proxies, with every overload filling in defaults and
 * falling through to the three-argument getDefaultInstance. That method adds the converter and
 * call adapter factories only when they are non-null. Omitted hosts become Const.API_HOST, and the
 * no-argument forms use the scalars converter, so their services work with plain strings.
 */
package cn.renlatix.android.util

import retrofit2.CallAdapter
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

class RetrofitUtil {
    companion object {
        public fun getDefaultInstance( host:String?, cf: Converter.Factory?,callAdapterFactory: CallAdapter.Factory?): Retrofit {
            val builder = Retrofit.Builder()
                    .baseUrl(host)

            cf?.let{
                builder.addConverterFactory(cf)
            }
            callAdapterFactory?.let{
                builder.addCallAdapterFactory(callAdapterFactory)
            }
            // A new Retrofit is built on every call, and nothing is cached between calls.
            val retrofit = builder.build()
            return retrofit
        }

        public fun getDefaultInstance(cf: Converter.Factory?,callAdapterFactory: CallAdapter.Factory?): Retrofit {
            return getDefaultInstance(Const.API_HOST,cf,callAdapterFactory)
        }

        public fun getDefaultInstance(cf: Converter.Factory) : Retrofit{
            return getDefaultInstance(cf,null)
        }
        public fun getDefaultInstance() : Retrofit{
            val cf = ScalarsConverterFactory.create()
            return getDefaultInstance(cf)
        }

        /**
         * No converter factory is added here, so only Retrofit's built-in converters apply.
         */
        public fun <T> create(service: Class<T>,callAdapterFactory:  CallAdapter.Factory?): T {
            return getDefaultInstance(null,callAdapterFactory).create(service)
        }
        public fun <T> create(host:String?,service: Class<T>,cf:  Converter.Factory): T {
            return getDefaultInstance(host,cf,null).create(service)
        }
        public fun <T> create(service: Class<T>,cf: Converter.Factory ): T {
            return getDefaultInstance(cf).create(service)
        }
        public fun <T> create(service: Class<T>): T {
            return getDefaultInstance().create(service)
        }

    }

}
