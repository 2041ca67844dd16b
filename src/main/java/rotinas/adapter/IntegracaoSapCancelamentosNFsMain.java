/*
 * Runs as a command-line job that sends cancelled notas to the SAP integration server, one task
 * per nota on a fixed-size thread pool. main checks the argument, the enable switch and the server
 * settings, and builds timeout params that every task shares. It then hands each nota, with two
 * synchronized result maps, to SapServiceRunnable. Once the pool drains, the maps drive the
 * success and error e-mail reports, and any exception sends a single error e-mail.
 */
package rotinas.adapter;

import adapter.exceptions.AdapterErrorException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import rotinas.adapter.config.AdapterFinanceiroDatabase;
import rotinas.adapter.config.Configuracoes;
import rotinas.adapter.dao.AdapterDao;
import rotinas.adapter.dao.ComercialDao;
import rotinas.adapter.dao.FinanceiroDao;
import rotinas.adapter.email.EnvioEmailService;

public class IntegracaoSapCancelamentosNFsMain {

	/**
	 * Public and static so each SapServiceRunnable can log through it from worker threads.
	 */
	public static final Logger LOGGER = Logger.getLogger(IntegracaoSapCancelamentosNFsMain.class.getName());
	public static StringWriter sw = new StringWriter();
	public static PrintWriter pw = new PrintWriter(sw);
	/**
	 * One service instance sends the success report, the error report and the failure e-mail.
	 */
	private static EnvioEmailService envioEmailService = new EnvioEmailService();

	/**
	 * Processo responsável por integrar notas canceladas ao SAP
	 * 
	 * @param args 0 = Todos, 1 = Somente os que nao foram integrados, 2 = Apenas os
	 *             que retornaram erro, 3 = IDs Notas informados
	 */
	public static void main(String[] args) throws Exception {
		LocalDateTime inicio = LocalDateTime.now();
		LOGGER.info("Início do envio do faturamento para o SAP");

		try {
			// A missing argument fails before any database or network work, and the message lists
			// the accepted modes.
			if (args.length <= 0)
				throw new AdapterErrorException("O parâmetro que define quais notas canceladas devem ser integradas não foi informado\n"
						+ "0 = Integra todas as Notas Canceladas\n"
						+ "1 = Integra apenas as Notas Canceladas nao Integradas\n"
						+ "2 = Integra apenas Notas Canceladas com Erro\n"
						+ "3 = Integra IDs Notas Canceladas informados.");

			String tipoIntegracao = args[0];
			String idsNotas = "";

			// Mode 3 joins every remaining argument with commas, so args 3 10 20 give "10,20". The
			// length check above guarantees at least one id, so the substring that cuts the
			// trailing comma never sees an empty string.
			if (tipoIntegracao.equals("3")) {
				if(args.length < 2)
					throw new AdapterErrorException("O IDNotas não foi informado.");
				for (int i = 1; i < args.length; i++) 
					idsNotas += args[i] + ",";
				
				idsNotas = idsNotas.substring(0, idsNotas.length() - 1);
			}

			System.out.println("===================== INICIO ======================");
			AdapterDao adapterDao = new AdapterDao();
			FinanceiroDao financeiroDao = new FinanceiroDao();

			// A missing key or the value "0" stops the run as disabled; any other value lets it go
			// on.
			String integraSap = financeiroDao.getConfiguracaoByChave("INTEGRA_CANCELAMENTO_NOTA_SAP");

			if (integraSap == null || integraSap.equals("0"))
				throw new AdapterErrorException("A Integração com o SAP está desativada.");

			ComercialDao comercialDao = new ComercialDao();
			Configuracoes conf = Configuracoes.getInstance();
			// The pool size comes from the settings and is parsed as an integer, so a non-numeric
			// value fails here and goes to the catch block.
			ExecutorService executor = Executors.newFixedThreadPool(Integer.valueOf(conf.getNumeroThreads()));

			Map<String, Object> servidorIntegracao = adapterDao.getServidorIntegracaoSap();

			// URL and Porta both feed the login address and, through servidorIntegracao, each
			// task's request URL.
			if (!servidorIntegracao.containsKey("URL") || !servidorIntegracao.containsKey("Porta"))
				throw new AdapterErrorException("Dados do servidor de integração não encontrados.");

			// A missing or non-numeric value throws NumberFormatException and ends the run through
			// the catch block.
			Long idUsuarioTarefasAutomaticas = Long.parseLong(comercialDao.getConfiguracaoComercialByChave("ID_USUARIO_TAREFAS_AUTOMATICAS"));

			String url = servidorIntegracao.get("URL").toString() + ":" + servidorIntegracao.get("Porta");

			HttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();

			// Seconds become milliseconds for both the connect and read timeouts, so 30 gives
			// 30000 ms; zero or less keeps the client defaults. This params object is passed to
			// every task.
			int tempoLimite = Integer.parseInt(adapterDao.getConfiguracaoByChave("TEMPO_LIMITE_REQUISICAO_INTEGRACAO"));
			if (tempoLimite > 0) {
				HttpConnectionParams.setConnectionTimeout(httpParams, tempoLimite * 1000);
				HttpConnectionParams.setSoTimeout(httpParams, tempoLimite * 1000);
			}

			String metodoLogin = url + "/api/Login/Login";
			HttpPost httpPost = new HttpPost(metodoLogin);

			// A POST to the login path runs once on this client before any nota is queried; its
			// response is not read.
			httpClient.execute(httpPost);

			// Consulta as notas canceladas conforme o tipo de integração informado
			List<Map<String, Object>> listaNotas = financeiroDao.findNotasCanceladasIntegracao(tipoIntegracao, idsNotas);

			System.out.println("Quantidade de Notas Canceladas a serem integradas: " + listaNotas.size());

			// Worker tasks write both maps at the same time, keyed by IDNota, so they are wrapped
			// as synchronized maps.
			Map<String, String> notasIntegrados = Collections.synchronizedMap(new HashMap<>());
			Map<String, String> notasErro = Collections.synchronizedMap(new HashMap<>());

			for (Map<String, Object> nota : listaNotas)
				executor.execute(new SapServiceRunnable(nota, url, notasIntegrados, notasErro, financeiroDao, servidorIntegracao, idUsuarioTarefasAutomaticas, httpParams));

			// shutdown accepts no new tasks, and awaitTermination with Long.MAX_VALUE nanoseconds
			// waits, in practice without limit, until every queued nota finishes, so the maps are
			// complete before the reports are sent.
			executor.shutdown();
			executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);

			System.out.println("===================== FIM ======================");
			
			// A report is sent only when its map has at least one entry.
			if (notasIntegrados.size() > 0) {
				envioEmailService.sendRelatorioLogSucesso(notasIntegrados);
			}
			
			if (notasErro.size() > 0) {
				envioEmailService.sendRelatorioLogErro(notasErro);
			}
			
			LocalDateTime fim = LocalDateTime.now();
			Duration duration = Duration.between(inicio, fim);
			// Whole seconds are logged as minutes, so 90 s logs 1.5 min.
			long tempoResposta = Math.abs(duration.getSeconds());

			LOGGER.info("============================================> TEMPO TOTAL = " + (tempoResposta / 60.0) + " min");
		} catch (Exception e) {
			e.printStackTrace();
			
			LOGGER.info("ERRO = " + e.getMessage());
			// The message is used when present; otherwise the text of the cause, or with no cause
			// the exception's own text, is sent.
			envioEmailService.sendRelatorioDeErro(e.getMessage() != null ? e.getMessage() : (e.getCause() != null ? e.getCause() : e).toString());
		} finally {
			// The database is shut down and the JVM exits with status 0 on every path, including
			// after an error was caught.
			AdapterFinanceiroDatabase.shutdown();
			System.exit(0);
		}
	}
}
