// The page's half of the voice-scribe bridge: posts scribeMic actions and hands the app's scribeMic
// events (prepared, started, level, chunk, stopped, error) to the page's listeners.
(()=>{
  if(window.AlphaRapidScribeMic||!window.AlphaRapidNative)return;
  const listeners=new Set();
  AlphaRapidNative.addEventListener('message',e=>{
    let m;try{m=JSON.parse(e.data);}catch(_){return;}
    if(m&&m.source==='scribeMic')listeners.forEach(f=>f(m));
  });
  const post=(action,o)=>AlphaRapidNative.postMessage(JSON.stringify(Object.assign({type:'scribeMic',action},o||{})));
  window.AlphaRapidScribeMic={
    open:(id,token)=>post('open',{id,token}),
    prepare:token=>post('prepare',{token}),
    record:token=>post('record',{token}),
    stop:()=>post('stop'),
    cancel:()=>post('cancel'),
    onEvent:f=>listeners.add(f)
  };
})()
