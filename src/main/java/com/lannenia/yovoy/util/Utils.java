package com.lannenia.yovoy.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.DimenRes;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.network.NetworkUtils;
import com.lannenia.yovoy.ui.WelcomeActivity;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class Utils {
    //Todo: Permiso para realizar llamadas
    public static final int REQUEST_CODE_CALL_PERMISSION = 100;
    //Todo: Peticiones hacia el almacenamiento (storage en el dispositivo)
    public static final int REQUEST_CODE_STORAGE_PERMISSION = 200;
    //Todo: Seleccion de imagen dentro de la memoria interna del dispositivo
    public static final int REQUEST_LOAD_IMAGE = 300;
    //Todo: Imagen enviada mediante la camara hacia el storage
    public static final int REQUEST_IMAGE_CAPTURE = 400;

    /**
     * Static flags last only as long as the process and reset to false whenever it restarts.
     */
    public static boolean validatedAppUpdate = false;
    public static boolean shouldRestartApp = false;
    /**
     * Metodo que permite obtener el drawable para cada categoria con base en
     * su nombre
     * @param catName el nombre de la categoria para obtener el drawable.
     * @return El id del drawable de la categoria, o el default si no se reconoce.
     */
    public static int getCategoryResource(String catName) {
        int res;
        // A String switch throws NullPointerException on null; matching is exact and
        // case-sensitive, and unknown names fall to the default drawable.
        switch (catName) {
            case "mercancias-generales":
                res = R.drawable.category_selector_mercancias_generales;
                break;
            case "abarrotes-comestible":
                res = R.drawable.category_selector_abarrotes;
                break;
            case "bebidas-alternativas":
                res = R.drawable.category_selector_bebidas_alternativas;
                break;
            case "vinos-y-licores":
                res = R.drawable.category_selector_vinos_licores;
                break;
            case "cerveza":
                res = R.drawable.category_selector_cerveza;
                break;
            case "hielo":
                res = R.drawable.category_selector_hielo;
                break;
            case "agua-purificada":
                res = R.drawable.category_selector_agua_purificada;
                break;
            case "dips":
                res = R.drawable.category_selector_dips;
                break;
            case "complementos-reunion":
                res = R.drawable.category_selector_reunion;
                break;
            case "botanas":
                res = R.drawable.category_selector_botanas;
                break;
            case "galletas":
                res = R.drawable.category_selector_galletas;
                break;
            case "dulces":
                res = R.drawable.category_selector_dulces;
                break;
            case "higiene-y-salud-pers":
                res = R.drawable.category_selector_higiene_salud_personal;
                break;
            case "jugos":
                res = R.drawable.category_selector_jugos;
                break;
            case "refrescos":
                res = R.drawable.category_selector_refrescos;
                break;
            case "alim-refrig-y-fres":
                res = R.drawable.category_selector_alimentos_refrigerados;
                break;
            case "higiene-hogar":
                res = R.drawable.category_selector_higiene_hogar;
                break;
            case "pan-tost-y-tortillas":
                res = R.drawable.category_selector_pan_tostadas;
                break;
            case "reposteria":
                res = R.drawable.category_selector_reposteria;
                break;
            case "leche":
                res = R.drawable.category_selector_leche;
                break;
            case "fruta-y-verdura":
                res = R.drawable.category_selector_fruta_verdura;
                break;
            case "fast-food-alimentos":
                res = R.drawable.category_selector_fast_food;
                break;
            case "telefonia":
                res = R.drawable.category_selector_telefonia;
                break;
            case "agua-en-garrafon":
                res = R.drawable.category_selector_agua_garrafon;
                break;
            case "favoritos":
                res = R.drawable.category_selector_favoritos;
                break;
            case "snack":
                res = R.drawable.category_selector_snack;
                break;
            case "yoghurt":
                res = R.drawable.category_selector_yoghurt;
                break;
            default:
                res = R.drawable.category_selector_default;
                break;
        }
        return res;
    }

    /**
     * Metodo que permite obtener la forma de pago
     * @param payForm la forma de pago.
     * @return El nombre de la forma del pago.
     *       EFECTIVO o CRÉDITO/DÉBITO
     */
    public static String getPaymentMethod(int payForm) {
        String paymentMethod;
        switch (payForm) {
            case 1:
                paymentMethod = "EFECTIVO";
                break;
            case 2:
                paymentMethod = "CRÉDITO/DÉBITO";
                break;

            //Todo: Valor por default
            default:
                paymentMethod = "EFECTIVO";
                break;
        }
        return paymentMethod;
    }

    /**
     * Metodo que permite enviar al usuario a la pantalla de
     * la pantalla de inicio y cerrar todas las activities
     *  @param context Contexto necesario para el envio del intent
     */
    public static void goToLogin(Context context) {
        //Todo: Se cierra sesion antes de regresar al inicio
        NetworkUtils.attemptLogout(context);
        // The welcome screen is meant to show: a login's restart flag would finish it at once.
        shouldRestartApp = false;

        Intent goToLoginIntent = new Intent(context, WelcomeActivity.class);

        //Todo: Flags para el envio del intent entre activities
        goToLoginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With CLEAR_TOP, SINGLE_TOP makes an existing WelcomeActivity receive onNewIntent instead
        // of being recreated, and the activities above it are closed.
        goToLoginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // NEW_TASK is needed because context may not be an Activity, for example the application
        // context.
        goToLoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(goToLoginIntent);
    }

    /**
     * Metodo que permite convertir el texto del EditText del numero de la tarjeta
     * a pattern **** **** **** 1234
     *
     * @param numberText El texto del numero de la tarjeta
     * @return El texto con el formato deseado.
     */
    public static String convertTextToPatternedCardNumber(String numberText) {
        char[] chars = getDigitArray(numberText);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != 0) {
                //Todo: ultimos 4 dígitos se muestran
                if (i >= chars.length - 4)
                    sb.append(chars[i]);
                else
                    sb.append('*');
                // A space follows every fourth position except the last, so there is never a
                // trailing space.
                if (i > 0 && i < chars.length - 1 && (i + 1) % 4 == 0)
                    sb.append(' ');
            }
        }
        return sb.toString();
    }

    private static char[] getDigitArray(String s) {
        int len = s.length();
        char[] result = new char[len];
        // Separators are dropped, so the digits stand side by side.
        int count = 0;
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            if (Character.isDigit(ch))
                result[count++] = ch;
        }
        return Arrays.copyOf(result, count);
    }

    /**
     * Metodo que convierte un valor en dp a el valor equivalente
     * en px. Util si se requiere se calcular la posicion final
     * de una view a partir de la cantidad de dp requerida
     *
     * @param dp Cantidad de dp a convertir
     * @param resources Instancia de los resources para usarse en el contexto.
     * @return Cantidad de pixeles equivalente al valor en dp.
     */
    public static int dpToPx(float dp, Resources resources){
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                resources.getDisplayMetrics());
        // The cast truncates toward zero: 10dp at density 1.5 gives 15, and 0.5dp at density 1.5
        // gives 0.
        return (int)px;
    }

    /**
     * Metodo que convierte un valor en dp a pixeles usando la densidad
     * de la pantalla.
     *
     * @param dp Cantidad de dp a convertir
     * @param context Contexto para obtener los resources
     * @return Cantidad de pixeles equivalente al valor en dp.
     */
    public static int dpToPx(int dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the scale factor: 10dp at 480dpi gives 30px. An int argument with a
        // Context selects this overload.
        return (int) (dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Metodo que devuelve el ancho del dispositivo en pixeles
     *
     * @param activity Activity con el contexto para obtener el display
     * @return Ancho en pixeles del dispositivo.
     */
    public static int getDeviceWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Metodo que obtiene el ancho de cada item en el grid de
     * productos para ser ajustado de manera correcta independientemente del
     * tamaño de la pantalla
     *
     * @param activity Activity con el contexto para obtener el display
     * @param numColumns Numero de columnas en las que se ve dividian los objetos
     * @param spaceBetweenProducts Dimen del espacio entre columnas, o 0 si no hay
     * @return Ancho asignado en pixeles.
     */
    public static int getProductDimension(Activity activity, int numColumns, @DimenRes int spaceBetweenProducts ) {
        int deviceWidth = getDeviceWidth(activity);

        // Todo: Margen inicial en el grid
        int initialMargin = activity.getResources().getDimensionPixelSize(R.dimen.magin_initial_grid_item) * 2;

        //Todo: Espacio entre los productos (columnas)
        int betweenMargin = (spaceBetweenProducts == 0) ? 0 : activity.getResources().getDimensionPixelSize(spaceBetweenProducts);

        //Todo: Se usan al menos 3 columnas
        numColumns = (numColumns <= 2) ? 3 : numColumns;

        //Todo: Fórmula para calcular el tamaño de la imagen aproximado
        return (deviceWidth - initialMargin - (numColumns-1) * betweenMargin ) / numColumns;
    }

    /**
     * Método que obtiene el archivo de la cámara.
     *
     * @return Archivo nuevo de tipo File en DCIM para la foto de la cámara
     */
    public static File getCameraPhotoFile() {
        File storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Only builds the path; nothing is created on disk. Two calls within the same millisecond
        // produce the same name.
        return new File(
                storageDir, "YoVoy_" + System.currentTimeMillis() + ".jpg");
    }

    // Get the value of the data column for this Uri. This is useful for
    // MediaStore Uris, and other file-based ContentProviders.
    public static String getDataColumn(Context context, Uri uri, String selection,
                                       String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            // The cursor is closed in finally, even when a value is returned from inside the try.
            cursor = context.getContentResolver().query(uri, projection, selection,
                    selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Metodo que obtiene el código de version del paquete del
     * dispositivo.
     *
     * @param context Contexto de la aplicación
     * @return Versión del proyecto en tipo Int.
     */
    public static int getAppVersionCode(Context context) throws PackageManager.NameNotFoundException {
        // Looks up this app's own package, so NameNotFoundException is not expected in practice
        // but still has to be handled by callers.
        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return pInfo.versionCode;
    }

    /**
     * Metodo que obtiene el nombre de la version del paquete del
     * dispositivo.
     *
     * @param context Contexto de la aplicación
     * @return Nombre de la versión en tipo String.
     */
    public static String getAppVersionName (Context context) throws PackageManager.NameNotFoundException {
        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return pInfo.versionName;
    }

    /**
     * Metodo que codifica un string en base64.
     *
     * @param stringToEncode String con el cual se hará el encode
     * @return String codificado en base 64.
     */
    public static String encryptBase64 (String stringToEncode) throws IOException {
        // Base64.DEFAULT inserts line breaks and ends with a newline, so the result may need
        // trimming before use in headers or URLs.
        return Base64.encodeToString(stringToEncode.getBytes("UTF-8"),Base64.DEFAULT);
    }

    /**
     * Metodo que decodifica una cadena de texto en base 64
     *
     * @param stringToDecode String Base 64 a decodificar
     * @return String Texto original
     */
    public static String decryptBase64 (String stringToDecode) throws IOException {
        // getBytes and new String with a charset name throw UnsupportedEncodingException, an
        // IOException, which is why IOException is declared.
        byte[] data = Base64.decode(stringToDecode, Base64.DEFAULT);
        return new String(data, "UTF-8");
    }
}
