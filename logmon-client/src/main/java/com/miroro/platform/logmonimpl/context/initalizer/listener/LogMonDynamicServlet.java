/*
 * Serves a read-only dump of the logging client's configuration, either as JSON or as HTML tables.
 * It reads fields marked ShowParam by reflection from the global context, from the static fields
 * of OneOpsAvatar and from the Kafka transport when one exists. It also lists the runtime flags,
 * which it receives as name=value strings. While the debug-servlet flag is off, every GET gets a
 * 404 with an empty body, so the servlet can stay registered while disabled. The static context
 * field lets toggleDebugServlet register the servlet later.
 */
package com.miroro.platform.logmonimpl.context.initalizer.listener;

import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;
import com.miroro.platform.logmonimpl.context.OneOpsAvatar;
import com.miroro.platform.logmonimpl.transport.kafka.LogMonKafkaTransport;
import com.miroro.platform.logmonimpl.util.ShowParam;
import com.miroro.platform.logmonimpl.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogMonDynamicServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Set by AppServletContextListener.setupDebugServlet; null until the web application context
     * has started.
     */
    private static ServletContext ctx;
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The flag is checked on each request. The no-cache headers keep clients from reusing an
        // earlier answer after the flag changes.
        if(!GlobalLogMonContext.INSTANCE.isDebugServletOn()){
            resp.setContentType("text/html");
            resp.setHeader("Cache-Control", "must-revalidate,no-cache,no-store");
            resp.setStatus(404);
            return;
        }
                
        String json = req.getParameter("format");
        String jsonHeader  = req.getHeader("Produces");
        
        // JSON is chosen when the format parameter is "json" or the Produces header is
        // "application/json", both compared after lowercasing; anything else gets HTML.
        if ((json != null && json.toLowerCase().equals("json")) ||
             jsonHeader != null && jsonHeader.toLowerCase().equals("application/json")) {
           
           resp.setContentType("application/json");
           resp.setHeader("Cache-Control", "must-revalidate,no-cache,no-store");
           resp.setStatus(200);
           PrintWriter out = resp.getWriter();
           JSONObject jobj = new JSONObject();
           jobj.put("GlobalLogMonContext" , printJSONProperties(GlobalLogMonContext.INSTANCE));
           // The class is passed as both the declaring class and the target; Field.get ignores the
           // target for static fields, so this reads OneOpsAvatar's static settings.
           jobj.put("OneOps properties" , printJSONProperties(OneOpsAvatar.class, OneOpsAvatar.class));
           jobj.put("Logmon Runtime flags" , printJSONFlags());
           // In JSON the transport section is left out when no transport exists, while the HTML
           // branch still prints the empty table header.
           LogMonKafkaTransport t = LogMonKafkaTransport.getKafkaTransport();
           if (t != null) {
               jobj.put("LogMonKafkaTransport" , printJSONProperties(t));
           }
    
           out.println(jobj);
        } else {
           resp.setContentType("text/html");
           resp.setHeader("Cache-Control", "must-revalidate,no-cache,no-store");
           resp.setStatus(200);
           PrintWriter out = resp.getWriter();
           out.println("<h1>Logmon Configuration</h1>");
           out.println("<p align='center'><table border=1>");
           out.println("<TR>");
           out.println("<TH>Property Name</TH>");
           out.println("<TH>Property Value</TH>");
           out.println("</TR>");

           printProperties(GlobalLogMonContext.INSTANCE, out);
           printProperties(OneOpsAvatar.class, OneOpsAvatar.class, out);
           out.println("</table> </p>");
           
           printFlags(out);

           out.println("<h2>Logmon Kafka Transport Configuration</h2>");
           out.println("<p align='center'><table border=1>");
           out.println("<TR>");
           out.println("<TH>Property Name</TH>");
           out.println("<TH>Property Value</TH>");
           out.println("</TR>");
           LogMonKafkaTransport t = LogMonKafkaTransport.getKafkaTransport();
           if (t != null) {
               printProperties(t, out);
           }
           out.println("</table> </p>");
        }
    }

    private void printFlags(PrintWriter out) {
        out.println("<h1>Logmon Runtime flags</h1>");
        out.println("<p align='center'><table border=1>");
        out.println("<TR>");
        out.println("<TH>Flag</TH>");
        out.println("<TH>Value</TH>");
        out.println("</TR>");
        GlobalLogMonContext.INSTANCE.visitFlags(s->{
            // Each visited flag is a name=value string, split on '=' into the two table cells.
            String[] nvp = StringUtil.splitString(s, '=');
            out.println("<TR>");
            out.println("<TD>" +nvp[0] + "</TD>");
            out.println("<TD>" +nvp[1] + "</TD>");
            out.println("</TR>");
        });
        out.println("</table></p>");
    }

    private JSONObject printJSONFlags() {
        JSONObject out = new JSONObject();
        GlobalLogMonContext.INSTANCE.visitFlags(s->{
            String[] nvp = StringUtil.splitString(s, '=');
            out.put(nvp[0], nvp[1]);
        });
        return out;
    }

    /**
     * Uses the object's runtime class; getDeclaredFields covers that one class only, so inherited
     * fields are not shown.
     */
    private void printProperties(Object object, PrintWriter out) {
        printProperties(object.getClass() , object, out);
    }
    
    /**
     * Only fields marked ShowParam are printed, and setAccessible lets private fields be read.
     * Null prints as the text null, a String array as "[ a , b ]" and any other value through
     * toString. An access error is printed to stderr and leaves that row unfinished.
     */
    private void printProperties(Class clz, Object object, PrintWriter out) {
        Annotation anon = null;
        Field[] properties = clz.getDeclaredFields();
        for (Field property : properties) {
            anon = property.getAnnotation(ShowParam.class);
            if (anon != null) {
                property.setAccessible(true);
                try {
                    out.println("<TR>");
                    Object value = property.get(object);
                    out.println("<TD>" + property.getName() + "</TD>");
                    if (value == null) {
                        out.println("<TD>null</TD>");
                    } else if (value instanceof String[]){
                        StringBuilder builder = new StringBuilder();
                        builder.append("[ ");
                        String[] values = (String[])value;
                        // The count tracks the position so the separator goes only between items:
                        // {"a","b"} gives "[ a , b ]" and {"a"} gives "[ a ]".
                        int count = 0;
                        for (String v : values) {
                            builder.append(v);
                            count++;
                            if (count < values.length) {
                                builder.append(" , ");
                            }
                        }
                        builder.append(" ]");
                        out.println("<TD><pre>" + builder.toString() + "</pre></TD>");
                    } else {
                      out.println("<TD><pre>" + value.toString() + "</pre></TD>");
                    }
                    out.println("</TR>");
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static JSONObject printJSONProperties(Object object) {
        return printJSONProperties(object.getClass() , object);
    }
    
    /**
     * Selects fields the same way as printProperties but builds a JSONObject keyed by field name.
     * Null becomes the string "null", a String array becomes a JSONArray and any other value its
     * toString.
     */
    private static JSONObject printJSONProperties(Class clz, Object object) {
        Annotation anon = null;
        JSONObject out = new JSONObject();
        Field[] properties = clz.getDeclaredFields();
        for (Field property : properties) {
            anon = property.getAnnotation(ShowParam.class);
            if (anon != null) {
                property.setAccessible(true);
                try {
                    Object value = property.get(object);
                    String key = property.getName();
                    if (value == null) {
                        out.put(key, "null" );
                    } else if (value instanceof String[]){
                        JSONArray builder = new JSONArray();
                        String[] values = (String[])value;     
                        for (String v : values) {
                            builder.put(v);
                        }
                        out.put(key, builder );
                    } else {
                      out.put(key, value.toString() );
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return out;
    }
    
    public static ServletContext getCtx() {
        return ctx;
    } 

    public static void setCtx(ServletContext ctx) {
        LogMonDynamicServlet.ctx = ctx;
    }
    
    /**
     * Does nothing until a servlet context has been stored. Otherwise it reruns registration,
     * which adds the servlet only when debugging is on and it is not registered yet.
     */
    public static void toggleDebugServlet() {
        if(ctx == null) {
            return;
        }
        
        AppServletContextListener.setupDebugServlet(ctx);  
    }

    /**
     * Prints OneOpsAvatar's shown fields as JSON without needing a servlet container.
     */
    public static void main(String[] argv) {
        JSONObject props =printJSONProperties(OneOpsAvatar.class, OneOpsAvatar.class) ;
        System.out.println(props);
    }

}
