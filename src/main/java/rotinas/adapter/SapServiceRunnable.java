/*
 * Cancels one nota on the SAP integration server and records the outcome, running as one pool task
 * per nota. run sends a GET with Basic authorization, reads message, data and status from the JSON
 * reply, and marks the nota S or E through FinanceiroDao, writing a log entry in both cases.
 * Results go into the shared notasIntegrados or notasErro maps, keyed by IDNota, which main reads
 * after the pool ends.
 */
package rotinas.adapter;

import adapter.criptografia.CriptografiaAES;
import adapter.exceptions.AdapterWarnException;

import com.google.gson.Gson;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import rotinas.adapter.dao.FinanceiroDao;

/**
 * Realiza a integração da nota informada
 */
public class SapServiceRunnable implements Runnable {

    /**
     * Base address from main, host plus port; the error text reports it, while run builds its
     * per-nota request URL in a local of the same name.
     */
    private String url;
    private String prettyJson = "";
    /**
     * Set just before an SAP error reply is thrown, so the error text labels the cause as the SAP
     * reply rather than a general error.
     */
    private boolean isRespostaErroSap;
    /**
     * Log text for a successful outcome; each instance starts empty and runs once, so it holds a
     * single nota's entry.
     */
    private String acao = "";
    private String tipoAcao = "CANCELAMENTO";
    private FinanceiroDao financeiroDao;
    private Long idUsuarioTarefasAutomaticas;
    /**
     * Seconds the GET took, in whole seconds; it stays 0 when the failure happens before the reply
     * arrives.
     */
    private long tempoResposta;
    private Map<String, Object> nota;
    /**
     * Shared with main and the other tasks; writes are guarded by the synchronized wrappers that
     * main creates.
     */
    private Map<String, String> notasIntegrados;
    private Map<String, String> notasErro;
    private Map<String, Object> servidorIntegracao;
    /**
     * Kept as fields so the catch block can include whatever was parsed before the failure.
     */
    private String respostaSAP = "";
    private String dataSAP = "";
    private HttpParams httpParams;

    public SapServiceRunnable(Map<String, Object> nota, String url, Map<String, String> notasIntegrados, Map<String, String> notasErro,
                              FinanceiroDao financeiroDao, Map<String, Object> servidorIntegracao, Long idUsuarioTarefasAutomaticas,
                              HttpParams httpParams) {
        this.nota = nota;
        this.url = url;
        this.notasIntegrados = notasIntegrados;
        this.notasErro = notasErro;
        this.financeiroDao = financeiroDao;
        this.servidorIntegracao = servidorIntegracao;
        this.idUsuarioTarefasAutomaticas = idUsuarioTarefasAutomaticas;
        this.httpParams = httpParams;
    }

    @Override
    public void run() {
        // The client takes the main's params, with the request timeout from the settings.
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        try {
            // The docEntry query takes IDDocumentoSap from the nota row, so URL x, Porta 50 and
            // entry 7 give x:50/api/Invoice/CancelarNotaSaida?docEntry=7.
            String url = String.format("%s:%s/api/Invoice/CancelarNotaSaida?docEntry=%s",
                servidorIntegracao.get("URL"),
                servidorIntegracao.get("Porta"),
                nota.get("IDDocumentoSap"));
            
            HttpGet httpGet = new HttpGet(url);
            // The header has to be set before execute so that it goes out with the request.
            defineAuthorization(servidorIntegracao, httpGet);
            
            LocalDateTime antesReq = LocalDateTime.now();
            
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity entity = httpResponse.getEntity();
            
            LocalDateTime depoisReq = LocalDateTime.now();
            
            Duration duration = Duration.between(antesReq, depoisReq);
            // Math.abs over whole seconds, so a call of 2.8 s records 2.
            tempoResposta = Math.abs(duration.getSeconds());
            
            // A reply with no body counts as a failure and goes down the catch path with status E.
            if (entity == null) 
				throw new AdapterWarnException("Erro ao cancelar Nota no SAP.\nResposta da requisicao ao SAP e nula");
            
            String response = EntityUtils.toString(entity);
            // A body that is not a JSON object throws here and is handled as an error.
            JSONObject resposta = new JSONObject(response);
            
            respostaSAP = "";
            
            // Both the lower-case and upper-case key are accepted; with neither, a fixed
            // placeholder text is stored.
            if (resposta.has("message"))
            	respostaSAP = resposta.get("message").toString();
			else if (resposta.has("Message"))
				respostaSAP = resposta.get("Message").toString();
			else
				respostaSAP = "Não identificada";
            
            dataSAP = "";
            
            if (resposta.has("data"))
            	dataSAP = resposta.get("data").toString();
			else if (resposta.has("Data"))
				dataSAP = resposta.get("Data").toString();
			else
				dataSAP = "Nao identificada";
            
            IntegracaoSapCancelamentosNFsMain.LOGGER.info("URL = " + url);
            IntegracaoSapCancelamentosNFsMain.LOGGER.info("RESPOSTA = " + respostaSAP + "\n Data = " + dataSAP + "\n\tTEMPO = " + tempoResposta);
            
            Gson gson = new Gson();
            
            // This matches only when status holds the string "0"; a numeric 0 in the JSON is an
            // Integer that does not equal it, so it falls through to the message test below.
            if (resposta.has("status") && resposta.get("status").equals("0")) {
            	// Success marks the nota S, stores the raw reply under its IDNota and writes the
            	// log entry.
            	financeiroDao.updateNotasStatusIntegracao(Long.valueOf(nota.get("IDNota").toString()), "S");
            	notasIntegrados.put(nota.get("IDNota").toString(), resposta.toString());
            	
            	acao += "DADOS DE NOTA CANCELADAS ENVIADAS AO SAP\n";
            	acao += "\t# URL: " + url + "\n";
            	acao += "\t# Resposta: " + respostaSAP + "\n";
            	acao += "\t# Data: " + dataSAP + "\n";
            	acao += "\t# Tempo de resposta: " + tempoResposta + " segundos" + "\n";
            	acao += "\t# Dados enviados:\n" + prettyJson + "\n\n";
            	acao += "\t# Dados recebidos:\n " + gson.toJson(resposta);
            	
				financeiroDao.insereLogIntegracaoNota(acao, tipoAcao, Long.valueOf(nota.get("IDNota").toString()), idUsuarioTarefasAutomaticas);
            }
            
            else if(!respostaSAP.toLowerCase().contains("document is already cancelled")){
            	isRespostaErroSap = true;
                throw new AdapterWarnException(respostaSAP);
            }
            else{//document is already cancelled
            	// An already-cancelled document is recorded exactly like a success.
            	financeiroDao.updateNotasStatusIntegracao(Long.valueOf(nota.get("IDNota").toString()), "S");
            	notasIntegrados.put(nota.get("IDNota").toString(), resposta.toString());
            	
            	acao += "DADOS DE NOTA CANCELADAS ENVIADAS AO SAP\n";
            	acao += "\t# URL: " + url + "\n";
            	acao += "\t# Resposta: " + respostaSAP + "\n";
            	acao += "\t# Data: " + dataSAP + "\n";
            	acao += "\t# Tempo de resposta: " + tempoResposta + " segundos" + "\n";
            	acao += "\t# Dados enviados:\n" + prettyJson + "\n\n";
            	acao += "\t# Dados recebidos:\n " + gson.toJson(resposta);
            	
				financeiroDao.insereLogIntegracaoNota(acao, tipoAcao, Long.valueOf(nota.get("IDNota").toString()), idUsuarioTarefasAutomaticas);
            }
        } catch (Exception e) {
            e.printStackTrace();
            
            IntegracaoSapCancelamentosNFsMain.LOGGER.info("ERRO = " + e.getMessage());
            
            // Every failure, whether an SAP reply, a timeout or a parse error, marks the nota E.
            financeiroDao.updateNotasStatusIntegracao(Long.valueOf(nota.get("IDNota").toString()), "E");
            
            String erro = "";
            String origemErro = isRespostaErroSap ? "Resposta obtida do SAP" : "Erro";
            String descricaoErro = "";
            
            // The description is picked in order: a read timeout gets fixed timeout text,
            // otherwise the cause, otherwise the message; with none of these it stays empty.
            if (e.getMessage() != null && e.getMessage().equals("Read timed out"))
                descricaoErro = "Timeout - Excedeu o limite de tempo determinado para uma requisição";
            else if (e.getCause() != null)
                descricaoErro = e.getCause().toString();
            else if (e.getMessage() != null)
                descricaoErro = e.getMessage();
            
            erro = "Erro ao integrar os dados das Notas Canceladas ao SAP\n";
            erro += "# Disparado por: Rotina-IntegracaoSapCancelamentosNFs\n";
            erro += "# URL:" + this.url + "\n";
            erro += "# " + origemErro + ": " + descricaoErro + "\n";
            erro += "# Tempo de resposta: " + tempoResposta + " segundos\n";
            
            
            // Sent data is added only when prettyJson holds text.
            if (!this.prettyJson.isEmpty())
                erro += "# Dados enviados:\n" + this.prettyJson;
            
            erro += "\t# Resposta: " + respostaSAP + "\n";
            erro += "\t# Data: " + dataSAP + "\n";
            
            // The error text is stored for the error e-mail and is also written as the nota's log
            // entry.
            notasErro.put(nota.get("IDNota").toString(), erro);
            financeiroDao.insereLogIntegracaoNota(erro, tipoAcao, Long.valueOf(nota.get("IDNota").toString()), idUsuarioTarefasAutomaticas);
        } finally {
            // Each task's client has its own connection manager, released here whether the request
            // succeeded or not.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Builds Basic credentials from Login and the text CriptografiaAES.descriptografar returns for
     * the Senha bytes, so login u with p gives u:p, encoded as dTpw. When either value is null, no
     * header is set.
     */
    private void defineAuthorization(Map<String, Object> servidorIntegracaoDto, Object http) {
        if (servidorIntegracaoDto.get("Login") != null && servidorIntegracaoDto.get("Senha") != null) 
		{
			String auth = "Basic "
					+ Base64.getEncoder().encodeToString((servidorIntegracaoDto.get("Login").toString() + ":"
							+ CriptografiaAES.descriptografar((byte[]) servidorIntegracaoDto.get("Senha")))
							.getBytes());

			// Only these four request types receive the header; any other object is left
			// unchanged.
			if (http instanceof HttpGet)
				((HttpGet) http).setHeader(HttpHeaders.AUTHORIZATION, auth);
			if (http instanceof HttpPost)
				((HttpPost) http).setHeader(HttpHeaders.AUTHORIZATION, auth);
			if (http instanceof HttpPut)
				((HttpPut) http).setHeader(HttpHeaders.AUTHORIZATION, auth);
			if (http instanceof HttpDelete)
				((HttpDelete) http).setHeader(HttpHeaders.AUTHORIZATION, auth);
		}
    }
}
